/*
 * Exercises the DynamicParameterized runner in two ways. First it runs the runner's own UnitTest
 * through JUnitCore and pins its outcome. Then it passes small nested classes to the runner's
 * constructor, and each one breaks a single rule about fixture builders, parameters or child
 * suites. refusal gathers the message of every cause in the InitializationError, one per line, and
 * assertRefused only checks that the joined text contains a phrase, so a class that triggers
 * several errors still passes if one of them matches. The final test builds a runner for a valid
 * class and checks its test count and description.
 */
package net.solridor.junit.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.solridor.junit.runner.DynamicParameterized.ChildSuites;
import net.solridor.junit.runner.DynamicParameterized.FixtureArg;
import net.solridor.junit.runner.DynamicParameterized.FixtureBuilder;
import net.solridor.junit.runner.DynamicParameterized.FixtureParam;
import net.solridor.junit.runner.DynamicParameterized.IllegalParametersException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runners.model.InitializationError;

public class DynamicParameterizedTest {

    @Test
    public void shippedSelfCheckRunsAllFixtures() {
        // The failure list becomes the assertion message, so a broken fixture shows its cause; the
        // run and ignore counts are fixed for UnitTest and must follow any change to its fixtures.
        Result result = JUnitCore.runClasses(DynamicParameterized.UnitTest.class);
        assertEquals(result.getFailures().toString(), 0, result.getFailureCount());
        assertEquals(43, result.getRunCount());
        assertEquals(12, result.getIgnoreCount());
    }

    /** The messages of the errors that refuse klass. */
    private static String refusal(Class<?> klass) {
        try {
            // A normal return means the class was accepted, which falls through to the
            // AssertionError below, so every refusal test fails loudly on an accepted class.
            new DynamicParameterized(klass);
        } catch (InitializationError ex) {
            StringBuilder sb = new StringBuilder();
            for (Throwable cause : ex.getCauses()) {
                sb.append(cause.getMessage()).append('\n');
            }
            return sb.toString();
        }
        throw new AssertionError(klass.getSimpleName() + " was accepted");
    }

    private static void assertRefused(Class<?> klass, String why) {
        String msg = refusal(klass);
        assertTrue(msg, msg.contains(why));
    }

    public static class NoBuilder {
        @Test
        public void test() {
        }
    }

    public static class UnknownArg {
        @FixtureBuilder
        public static UnknownArg make(@FixtureArg("missing") String s) {
            return new UnknownArg();
        }
    }

    /**
     * A String value offered to an Integer argument at index 0 of make.
     */
    public static class WrongType {
        @FixtureParam("s")
        public static String s = "s";

        @FixtureBuilder
        public static WrongType make(@FixtureArg("s") Integer s) {
            return new WrongType();
        }
    }

    @Test
    public void refusesMissingBuilderOrArgument() {
        assertRefused(NoBuilder.class, "must provide at least one annotated fixture builder");
        assertRefused(UnknownArg.class, "No values are defined for parameter missing");
        assertRefused(WrongType.class, "s is incompatible with argument 0 of make");
    }

    /**
     * The reserved names are refused on a field here and on a method below, so the check covers
     * both kinds of member.
     */
    public static class NamedBuilder {
        @FixtureParam("builder")
        public static String s = "s";
    }

    public static class NamedParent {
        @FixtureParam("parent")
        public static String s() {
            return "s";
        }
    }

    /**
     * This class and the three after it each break the public static rule for one kind of member:
     * an instance method, a package-private constructor, an instance field and a package-private
     * method. The constructor is named in the message as ctor:0.
     */
    public static class InstanceBuilder {
        @FixtureBuilder
        public InstanceBuilder make() {
            return this;
        }
    }

    public static class HiddenBuilder {
        @FixtureBuilder
        HiddenBuilder() {
        }
    }

    public static class InstanceParam {
        @FixtureParam("p")
        public String p = "p";
    }

    public static class HiddenParam {
        @FixtureParam("p")
        static String p() {
            return "p";
        }
    }

    @Test
    public void refusesReservedNamesAndMembersThatAreNotPublicStatic() {
        assertRefused(NamedBuilder.class, "'builder' is reserved");
        assertRefused(NamedParent.class, "'parent' is reserved");
        assertRefused(InstanceBuilder.class, "Method InstanceBuilder.make() should be static");
        assertRefused(HiddenBuilder.class, "Constructor HiddenBuilder.ctor:0() should be public");
        assertRefused(InstanceParam.class, "Field InstanceParam.p should be static");
        assertRefused(HiddenParam.class, "Method HiddenParam.p() should be public");
    }

    /**
     * mult is refused on a method even when it returns an array; on fields it needs an array type,
     * for parameters and builders alike.
     */
    public static class MultMethod {
        @FixtureParam(value = "p", mult = true)
        public static String[] p() {
            return new String[]{"p"};
        }
    }

    public static class MultScalarParam {
        @FixtureParam(value = "p", mult = true)
        public static String p = "p";
    }

    public static class MultScalarBuilder {
        @FixtureBuilder(mult = true)
        public static MultScalarBuilder one = new MultScalarBuilder();
    }

    @Test
    public void refusesMultOnMethodsAndOnFieldsThatAreNoArrays() {
        assertRefused(MultMethod.class, "cannot return multiple values");
        assertRefused(MultScalarParam.class, "Field MultScalarParam.p should return an array");
        assertRefused(MultScalarBuilder.class, "Field MultScalarBuilder.one should return an array");
    }

    /**
     * A self-dependency is reported at the argument, while the longer a-b-a loop in Chain is
     * reported as the path it takes.
     */
    public static class SelfParam {
        @FixtureParam("a")
        public static String a(@FixtureArg("a") String a) {
            return a;
        }
    }

    public static class Chain {
        @FixtureParam("a")
        public static String a(@FixtureArg("b") String b) {
            return b;
        }

        @FixtureParam("b")
        public static String b(@FixtureArg("a") String a) {
            return a;
        }

        @FixtureBuilder
        public static Chain make(@FixtureArg("a") String a) {
            return new Chain();
        }
    }

    @Test
    public void refusesCyclicalParameters() {
        assertRefused(SelfParam.class, "Cyclical dependency at argument 0 of a");
        assertRefused(Chain.class, "Cyclical parameter dependency: [a,b,a]");
    }

    /**
     * The builder's own exception message must appear among the causes.
     */
    public static class FailingBuilder {
        @FixtureBuilder
        public static FailingBuilder make() {
            throw new IllegalStateException("no fixture today");
        }
    }

    public static class NullMult {
        /**
         * mult with a null array has no values to spread, so the class is refused.
         */
        @FixtureParam(value = "p", mult = true)
        public static String[] p = null;

        @FixtureBuilder
        public static NullMult make(@FixtureArg("p") String p) {
            return new NullMult();
        }
    }

    @Test
    public void refusesFailingBuildersAndMissingMultValues() {
        assertRefused(FailingBuilder.class, "no fixture today");
        assertRefused(NullMult.class, "Function p must return an array of values");
    }

    /**
     * Foreign is a non-static member of Other, so ForeignChild cannot create it as a child suite.
     */
    public static class Other {
        public class Foreign {
        }
    }

    @ChildSuites({Other.Foreign.class})
    public static class ForeignChild {
        @FixtureBuilder
        public static ForeignChild make() {
            return new ForeignChild();
        }
    }

    @Test
    public void refusesInnerChildSuiteOfAnotherClass() {
        assertRefused(ForeignChild.class, "Foreign should be static or a member class of ForeignChild");
    }

    /**
     * n gives two values to each builder; rejected throws IllegalParametersException for both, so
     * only kept's two combinations remain, each running the single test, giving testCount 2 with
     * kept as the first child.
     */
    public static class Rejecting {
        @FixtureParam(value = "n", mult = true)
        public static int[] n = {1, 2};

        @FixtureBuilder
        public static Rejecting kept(@FixtureArg("n") int n) {
            return new Rejecting();
        }

        @FixtureBuilder
        public static Rejecting rejected(@FixtureArg("n") int n) {
            throw new IllegalParametersException();
        }

        @Test
        public void test() {
        }
    }

    @Test
    public void rejectedCombinationsAreLeftOut() throws InitializationError {
        DynamicParameterized runner = new DynamicParameterized(Rejecting.class);
        assertEquals(2, runner.testCount());
        assertEquals("kept", runner.getDescription().getChildren().get(0).getDisplayName());
    }
}
