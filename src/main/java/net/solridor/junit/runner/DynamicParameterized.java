package net.solridor.junit.runner;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.ParentRunner;
import org.junit.runners.Suite;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * <p>DynamicParameterized is a suite runner that builds test instances from
 * {@link FixtureBuilder annotated} constructors, static methods or static fields of the test
 * class. Arguments of the builders are looked up by name among {@link FixtureParam annotated}
 * static methods and fields, which may in turn take arguments from other parameters. Every
 * combination of argument values produces one fixture, and every fixture runs all test methods
 * of the class.</p>
 *
 * <p>Builders and parameter functions may throw {@link IllegalParametersException} to drop a
 * particular combination of inputs. Child suites given by {@link ChildSuites} or
 * {@link InnerChildSuite} are run for each fixture and receive it as their "parent"
 * parameter.</p>
 */
public class DynamicParameterized extends Suite {

    /**
     * A named function producing a parameter or fixture value from its argument values.
     * 
     */
    private static interface IFunc {
        /**
         * Calling this method will produce a parameter result for the particular distinct set of
         * argument values.
         * 
         * @param args the actual argument values, in order of {@link #argTypes} and {@link #argNames}
         * @return the result to be passed as a parameter or used as a fixture
         * @throws Exception if the value could not be produced
         */
        public Object run(Object... args) throws Exception;
        public String name();
        public Class<?> resultType();
        /**
         * True when run returns an array whose elements are separate values; resultType then gives
         * the element type.
         */
        public boolean resultMult();
        public Class<?>[] argTypes();
        public String[] argNames();
    }

    /**
     * This annotation may be placed on a static method, a constructor or a static field that
     * provides instances of the test class.
     * Arguments of annotated methods and constructors are filled from {@link FixtureParam}
     * values named by {@link FixtureArg}.
     *
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
    public @interface FixtureBuilder {
        // On a field, the field holds an array of fixtures, one fixture per element.
        boolean mult() default false;
    }

    /**
     * This annotation may be placed on a static method or static field that provides a named
     * input value for builders and other parameter methods.
     *
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.FIELD})
    public @interface FixtureParam {
        /** The name of this input parameter. Use {@link FixtureArg} to pass it to builders. */
        String value();
        /** Optional flag if the value being returned is a {@code []} with multiple values. */
        boolean mult() default false;
    }

    /**
     * This annotation may be used in combination with methods annotated with
     * {@link FixtureParam} or {@link FixtureBuilder}.
     * The value specified should be one of the parameter names provided by a {@link FixtureParam}
     * accessor.
     * This argument will be passed to the annotated method during test set up.
     *
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    public @interface FixtureArg {
        String value();
    }

    /**
     * Lists child test suites that are run for each fixture of the local class, after its own
     * test methods.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface ChildSuites {
        Class<?>[] value() default {};
    }

    /**
     * Marks a public member class as a child test suite that is run for each fixture of its
     * declaring class, after the declaring class's own test methods.
     * In addition, a child suite <b>may</b> {@code @FixtureBuilder}-annotate its constructor; if it
     * does, and if it throws an {@link IllegalParametersException} for a set of parameters, the
     * suite will be completely omitted from the component suite.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface InnerChildSuite {
    }

    /** Name used for getting builders from the function map. */
    private static final String BUILDER_PARAM = "builder";
    /** Name under which a child suite receives the fixture of its parent suite. */
    private static final String PARENT_PARAM = "parent";

    /**
     * An exception that may be thrown by an {@link FixtureBuilder} implementer or
     * {@link FixtureParam} implementer to indicate to the dynamic parameter system that that
     * particular set of parameter inputs is not valid and should not be included.
     * This allows tests to limit the number of tests run by rejecting combinations of the
     * defined parameters.
     * 
     */
    public static class IllegalParametersException extends RuntimeException {

        public IllegalParametersException() {
            super();
        }

        public IllegalParametersException(String message) {
            super(message);
        }

    }

    /**
     * Only called reflectively. Do not use programmatically. This must be public to be used as
     * a {@link RunWith} directive.
     * @param klass the test fixture that will parameterize the test methods
     * @throws InitializationError if the test class is not set up correctly
     */
    public DynamicParameterized(Class<?> klass) throws InitializationError {
        this(klass, null);
    }

    /**
     * This constructor is used by child suites to pass the fixture builder that will be invoked
     * during each of the component test suites.
     * @param klass the test fixture that will parameterize the test methods
     * @param parentFunc the parent suite that this is being run inside of, or {@code null}.
     * @throws InitializationError if the test class is not set up correctly
     */
    protected DynamicParameterized(Class<?> klass, IFunc parentFunc) throws InitializationError {
        // A top-level suite has no "parent" parameter, so any argument naming it fails in
        // getFunctionMap.
        super(klass, getRunners(
                klass,
                getFunctionMap(klass, parentFunc),
                getChildSuites(klass)));
    }

    /** {@inheritDoc} */
    @Override
    protected String getName() {
        // A child suite shows as its simple name, e.g. "ChildY", under the fixture it runs for.
        return getTestClass().getJavaClass().getSimpleName();
    }

    /**
     * This Runner groups several runners under a single name.
     * 
     */
    private static class SimpleNamedRunner extends ParentRunner<Runner> {

        private final String name;
        private final List<Runner> children;

        /**
         * Groups the fixtures of one builder under the builder's name, e.g. "FixtureA".
         */
        public SimpleNamedRunner(Class<?> klass, String name, List<Runner> children)
                throws InitializationError {
            super(klass);
            this.name = Objects.requireNonNull(name);
            this.children = Objects.requireNonNull(children);
        }

        /** {@inheritDoc} */
        @Override
        protected String getName() {
            return name;
        }

        /** {@inheritDoc} */
        @Override
        protected List<Runner> getChildren() {
            return children;
        }

        /** {@inheritDoc} */
        @Override
        protected Description describeChild(Runner child) {
            return child.getDescription();
        }

        /** {@inheritDoc} */
        @Override
        protected void runChild(Runner runner, RunNotifier notifier) {
            runner.run(notifier);
        }

        /** {@inheritDoc} */
        @Override
        protected void collectInitializationErrors(List<Throwable> errors) {
            // Done already
        }

        /**
         * As in TestRunner, only the children run; class-level hooks stay with the enclosing
         * suite.
         */
        @Override
        protected Statement classBlock(RunNotifier notifier) {
            return childrenInvoker(notifier);
        }
    }

    /**
     * Helper for creating suite runners automatically.
     * 
     * @param klass the root of a parameterized test suite
     * @param funcMap the result of calling {@link #getFunctionMap(Class, IFunc)}.
     * @param childSuites results of calling {@link #getChildSuites(Class)} on the root {@code klass} given
     * @return {@code List<Runner>} to pass to the parent {@link ParentRunner} constructor
     * @throws InitializationError if any runner could not be created
     */
    private static List<Runner> getRunners(Class<?> klass, MultiMap<String, IFunc> funcMap, List<Class<?>> childSuites)
            throws InitializationError {
        List<Throwable> errors = new ArrayList<Throwable>();
        // Every builder is registered under the reserved name "builder"; a class without one
        // cannot run.
        List<IFunc> fixtureFuncs = funcMap.get(BUILDER_PARAM);
        if(fixtureFuncs == null || fixtureFuncs.isEmpty()) {
            errors.add(new Exception("Class "+klass+" must provide at least one annotated fixture builder method."));
            throw new InitializationError(errors);
        }
        List<Runner> runners = new ArrayList<Runner>(fixtureFuncs.size());
        // The cache and call stack are shared by all builders, so parameters common to several
        // builders are expanded once.
        MultiMap<IFunc, IFunc> normMap = new MultiMap<IFunc, IFunc>();
        Stack<IFunc> callStack = new Stack<IFunc>();
        for(IFunc fixtureFunc: fixtureFuncs) {
            List<Runner> testRunners = new ArrayList<Runner>();
            for(IFunc nmFixtureFunc: getNormalizedFuncs(fixtureFunc, funcMap, normMap, callStack)) {
                try {
                    List<Runner> childSuiteRunners = Collections.<Runner>emptyList();
                    if(!childSuites.isEmpty()) {
                        childSuiteRunners = new ArrayList<Runner>(childSuites.size());
                        for(Class<?> childClass: childSuites) {
                            try {
                                // One child suite per child class and per fixture. It receives
                                // this normalized fixture function as "parent", so it builds a
                                // fresh parent instance whenever it needs one.
                                DynamicParameterized childSuite
                                        = new DynamicParameterized(childClass, nmFixtureFunc);
                                // A child suite whose builders reject every combination has no
                                // children and is left out, as ChildX is for fixtures with an even
                                // num.
                                if(!childSuite.getChildren().isEmpty()) {
                                    childSuiteRunners.add(childSuite);
                                }
                            }
                            catch (InitializationError ex) {
                                errors.addAll(ex.getCauses());
                            }
                        }
                    }
                    TestRunner testRunner = new TestRunner(klass, nmFixtureFunc);
                    // A plain TestRunner is used when no child suite remains, so the tree only
                    // gains a level where needed.
                    if(childSuiteRunners.isEmpty()) {
                        testRunners.add(testRunner);
                    }
                    else {
                        testRunners.add(new TestAndChildSuiteRunner(testRunner, childSuiteRunners));
                    }
                }
                catch (InitializationError ex) {
                    errors.addAll(ex.getCauses());
                }
                // Errors are raised after each fixture, so construction stops at the first fixture
                // that has any.
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
            }
            // A builder that expands to one fixture is added directly; one that expands to none
            // adds nothing.
            if(testRunners.size() <= 1) {
                runners.addAll(testRunners);
            }
            else {
                // We need tests inside a suite
                try {
                    runners.add(new SimpleNamedRunner(klass, fixtureFunc.name(), testRunners));
                }
                catch (InitializationError ex) {
                    errors.addAll(ex.getCauses());
                }
            }
            if(!errors.isEmpty()) {
                throw new InitializationError(errors);
            }
        }
        return runners;
    }

    /**
     * This runner contains the test methods as well as child suites to run using the fixture
     * from the base TestRunner.
     * 
     */
    private static class TestAndChildSuiteRunner extends ParentRunner<Object> {

        private final TestRunner base;
        private final List<Object> children;

        public TestAndChildSuiteRunner(TestRunner base, List<Runner> extraChildren)
                throws InitializationError {
            super(base.getTestClass().getJavaClass());
            this.base = Objects.requireNonNull(base);
            // Test methods come first and child suites after them, so a fixture's child suites run
            // after its own tests.
            this.children = new ArrayList<Object>(base.getChildren());
            this.children.addAll(extraChildren);
        }

        /** {@inheritDoc} */
        @Override
        protected String getName() {
            // Reports the normalized fixture name, so the combined runner appears like the
            // TestRunner it wraps.
            return base.getName();
        }

        /** {@inheritDoc} */
        @Override
        protected List<Object> getChildren() {
            return children;
        }

        /** {@inheritDoc} */
        @Override
        protected Description describeChild(Object child) {
            if(child instanceof FrameworkMethod) {
                return base.describeChild((FrameworkMethod)child);
            }
            else if(child instanceof Runner) {
                return ((Runner) child).getDescription();
            }
            // Children are only the base's FrameworkMethods and the child suite Runners added in
            // the constructor.
            throw new IllegalStateException("How did this get in here: "+child);
        }

        /** {@inheritDoc} */
        @Override
        protected void runChild(Object child, RunNotifier notifier) {
            if(child instanceof FrameworkMethod) {
                base.runChild((FrameworkMethod)child, notifier);
            }
            else if(child instanceof Runner) {
                ((Runner) child).run(notifier);
            }
            else {
                throw new IllegalStateException("How did this get in here: "+child);
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void collectInitializationErrors(List<Throwable> errors) {
            // DONE
        }

        /**
         * As in TestRunner, only the children run; class-level hooks stay with the enclosing
         * suite.
         */
        @Override
        protected Statement classBlock(RunNotifier notifier) {
            return childrenInvoker(notifier);
        }
    }

    /**
     * This <code>BlockJUnit4ClassRunner</code> customizes the creation of the test fixture and the
     * test method descriptions.
     * 
     */
    private static class TestRunner extends BlockJUnit4ClassRunner {

        private final IFunc fixtureFunc;

        public TestRunner(Class<?> klass, IFunc fixtureFunc)
                throws InitializationError {
            super(klass);
            // createTest calls the function without arguments and expects one instance, so only
            // normalized functions fit here.
            if(fixtureFunc.resultMult() || fixtureFunc.argNames().length > 0) {
                throw new IllegalArgumentException("Fixture function must be normalized");
            }
            this.fixtureFunc = fixtureFunc;
        }

        @Override
        protected Object createTest() throws Exception {
            // Each test method gets a fresh instance from the builder, with freshly computed
            // parameters.
            return fixtureFunc.run();
        }

        @Override
        protected String getName() {
            return fixtureFunc.name();
        }

        @Override
        protected void validateConstructor(List<Throwable> errors) {
            // Instances come from the builder functions, not from the constructor
        }

        @Override
        protected void validateNoNonStaticInnerClass(List<Throwable> errors) {
            // Inner classes are created by their builders with the parent fixture
        }

        @Override
        public List<FrameworkMethod> getChildren() {
            // Widened to public so TestAndChildSuiteRunner can copy the test methods into its own
            // children.
            return super.getChildren();
        }

        @Override
        protected Description describeChild(FrameworkMethod method) {
            final String classname = getTestClass().getJavaClass().getName();
            // The same method appears once per fixture. The unique id, two 8-digit uppercase hex
            // identity hashes of the fixture function and the method, keeps these descriptions
            // apart.
            final String id = String.format("%08X %08X",
                    System.identityHashCode(fixtureFunc),
                    System.identityHashCode(method));
            return Description.createTestDescription(classname, testName(method), id);
        }

        @Override
        public void runChild(FrameworkMethod method, RunNotifier notifier) {
            // Widened to public so TestAndChildSuiteRunner can delegate each test method to this
            // runner.
            super.runChild(method, notifier);
        }
        @Override
        protected Statement classBlock(RunNotifier notifier) {
            // Runs only the children, so @BeforeClass, @AfterClass and class rules are not
            // repeated per fixture. They run once in the enclosing suite, which UnitTest's
            // staticStage checks rely on.
            return childrenInvoker(notifier);
        }

    }

    /**
     * Expands a function into functions without arguments, one for each valid combination of
     * argument values and each element of a multiple result. Combinations rejected with an
     * {@link IllegalParametersException} are left out, so the result may be empty.
     * @param func the function to normalize
     * @param funcMap the functions available for each parameter name
     * @param normMap cache of already normalized functions
     * @param callStack functions currently being normalized, used to detect cycles
     * @return the normalized functions
     * @throws InitializationError on cyclical dependencies or failing functions
     */
    private static List<IFunc> getNormalizedFuncs(IFunc func, MultiMap<String, IFunc> funcMap,
            MultiMap<IFunc, IFunc> normMap, Stack<IFunc> callStack) throws InitializationError {
        List<Throwable> errors = new ArrayList<Throwable>();
        // A function already on the call stack means its arguments lead back to it. The message
        // lists the chain from its first occurrence to the repeat, e.g. stack [builder, a, b] with
        // func a gives "[a,b,a]".
        int cycleIdx = callStack.lastIndexOf(func);
        if(cycleIdx >= 0) {
            StringBuilder sb = new StringBuilder("Cyclical parameter dependency: [");
            for(ListIterator<IFunc> fit = callStack.listIterator(cycleIdx); fit.hasNext();) {
                sb.append(fit.next().name()).append(",");
            }
            sb.append(func.name()).append("]");
            errors.add(new Exception(sb.toString()));
            throw new InitializationError(errors);
        }
        // Results are cached per function object, empty results included, so a parameter used by
        // several builders or arguments is expanded and probed only once per suite.
        List<IFunc> normFuncs = normMap.get(func);
        if(normFuncs != null) {
            return normFuncs;
        }
        String argNames[] = func.argNames();
        int argc = argNames.length;
        // A function with no arguments and a single result is already normalized. It is run once
        // here only to learn whether it rejects itself with IllegalParametersException; the value
        // is discarded and the function itself is kept, so it runs again at every use.
        if(argc == 0 && !func.resultMult()) {
            // Simple result, need to try to run it and look out for errors
            try {
                func.run();
                normFuncs = Collections.<IFunc>singletonList(func);
            } catch (IllegalParametersException ex) {
                normFuncs = Collections.<IFunc>emptyList();
            } catch (Throwable ex) {
                errors.add(ex);
                throw new InitializationError(errors);
            }
            normMap.put(func, normFuncs);
            return normFuncs;
        }
        normFuncs = new ArrayList<IFunc>();
        // One list of normalized alternatives per argument. Several functions registered under the
        // same name contribute their alternatives in registration order.
        List<IFunc>[] argNmFuncs = new List[argc];
        boolean hasCombo = true;
        // The push covers only the recursive expansion of arguments; the combinations below call
        // functions that are already normalized.
        callStack.push(func);
        for(int i=0; i < argc; ++i) {
            List<IFunc> argFuncs = funcMap.get(argNames[i]);
            // getFunctionMap already reports argument names without functions, so this case cannot
            // occur there.
            if(argFuncs == null || argFuncs.isEmpty()) {
                hasCombo = false;
            }
            else {
                if(argFuncs.size() == 1) {
                    argNmFuncs[i] =
                            getNormalizedFuncs(argFuncs.get(0), funcMap, normMap, callStack);
                }
                else {
                    argNmFuncs[i] = new ArrayList<IFunc>(argFuncs.size());
                    for(IFunc argFunc: argFuncs) {
                        argNmFuncs[i].addAll(getNormalizedFuncs(argFunc, funcMap, normMap, callStack));
                    }
                }
                if(argNmFuncs[i].isEmpty()) {
                    // No valid values for this argument, so no combination exists
                    hasCombo = false;
                }
            }
        }
        callStack.pop();
        Object[] cmbArgs = new Object[argc];
        int[] cmbIdx = new int[argc];
        // Walks the cross product of the argument alternatives like an odometer, last argument
        // fastest. With 2 and 3 alternatives the index pairs go (0,0),(0,1),(0,2),(1,0)... for 6
        // combinations. With no arguments the body runs exactly once.
        while(hasCombo) {
            // Each combination is evaluated once here as a probe. Builders and parameters
            // therefore run while the runner tree is built, before any @BeforeClass method, and
            // again each time a test instance is created.
            try {
                final IFunc cmbFuncs[] = new IFunc[argc];
                for(int j=0; j<argc; ++j) {
                    cmbFuncs[j] = argNmFuncs[j].get(cmbIdx[j]);
                    cmbArgs[j] = cmbFuncs[j].run();
                }
                Object result = func.run(cmbArgs);
                int resultc = 1;
                if(func.resultMult()) {
                    // A multiple result must be an array, and each element becomes its own
                    // function: a probe returning 3 elements yields 3 functions with indexes 0 to
                    // 2.
                    if(result == null || !result.getClass().isArray()) {
                        throw new Exception("Function "+func.name()+" must return an array of values");
                    }
                    resultc = Array.getLength(result);
                }
                for(int rit=0; rit < resultc; ++rit) {
                    final int ridx = rit;
                    // The produced function keeps the chosen argument functions, not their values.
                    // Each run recomputes the arguments and the result, so every test gets freshly
                    // built values; for a multiple result only element ridx is returned.
                    normFuncs.add(new IFunc() {
                        @Override
                        public Object run(Object... args) throws Exception {
                            Object[] cmbArgs = new Object[cmbFuncs.length];
                            for(int j=0; j<cmbFuncs.length; ++j) {
                                cmbArgs[j] = cmbFuncs[j].run();
                            }
                            if(!func.resultMult()) {
                                return func.run(cmbArgs);
                            }
                            else {
                                return Array.get(func.run(cmbArgs), ridx);
                            }
                        }
                        @Override
                        public Class<?> resultType() {
                            // Hide that we are an array
                            return func.resultType();
                        }
                        @Override
                        public boolean resultMult() {
                            return false;
                        }
                        @Override
                        public String name() {
                            // Builds names such as "UnitTest[nums:0,bar[nums:0]]"; a multiple
                            // result adds its index, as in "nums:1". These names appear as runner
                            // and suite names.
                            StringBuilder sb = new StringBuilder(func.name());
                            if(cmbFuncs.length > 0) {
                                sb.append('[').append(cmbFuncs[0].name());
                                for(int j=1; j<cmbFuncs.length; ++j) {
                                    sb.append(",").append(cmbFuncs[j].name());
                                }
                                sb.append(']');
                            }
                            if(func.resultMult()) {
                                sb.append(':').append(ridx);
                            }
                            return sb.toString();
                        }
                        @Override
                        public Class<?>[] argTypes() {
                            return new Class<?>[0];
                        }

                        @Override
                        public String[] argNames() {
                            return new String[0];
                        }
                        @Override
                        public String toString() {
                            return this.name();
                        };
                    });
                }
            } catch (IllegalParametersException ex) {
                // INVALID
            } catch (Throwable ex) {
                // A rejected combination is skipped and the walk continues; any other failure
                // aborts suite construction.
                errors.add(ex);
            }
            if(!errors.isEmpty()) {
                throw new InitializationError(errors);
            }
            // Increment to next cmb val.
            hasCombo = false;
            // Advances the last index; on wrap-around it resets to 0 and carries into the previous
            // one. When the first index wraps as well, every combination has been seen and the
            // loop ends.
            for(int j=argc-1; !hasCombo && j>=0; --j) {
                if(++cmbIdx[j] < argNmFuncs[j].size()) {
                    hasCombo = true;
                }
                else {
                    cmbIdx[j] = 0;
                }
            }

        }
        normMap.put(func, normFuncs);
        return normFuncs;
    }

    /**
     * Sets up an initial mapping that is suitable for passing to
     * {@link #getRunners(Class, MultiMap, List)}.
     * This will call to get all the {@link FixtureBuilder}, {@link FixtureParam} annotated methods
     * and fields, as well as check that all of them are sane and all of their parameters have
     * compatible return types.
     * 
     * @param klass the root of a parameterized test suite
     * @param parentFunc the fixture of the parent suite, or {@code null}
     * @return a prepared mapping for {@link #getRunners(Class, MultiMap, List)}
     * @throws InitializationError the mappings could not be constructed safely.
     */
    private static MultiMap<String, IFunc> getFunctionMap(Class<?> klass, IFunc parentFunc)
            throws InitializationError {
        MultiMap<String, IFunc> funcMap = new MultiMap<String, IFunc>();
        getAnnotatedBuilders(funcMap, klass);
        getAnnotatedParameters(funcMap, klass);
        // The parent fixture joins the map before validation, so builders may name "parent" as an
        // argument.
        if(parentFunc != null) {
            funcMap.puts(PARENT_PARAM, parentFunc);
        }
        // Ensure all function arguments have values
        List<Throwable> errors = new ArrayList<Throwable>();
        for(Map.Entry<String,List<IFunc>> funcEntry: funcMap.entrySet()) {
            String paramName = funcEntry.getKey();
            for(IFunc func: funcEntry.getValue()) {
                for(int i = func.argTypes().length-1; i >= 0; --i) {
                    Class<?> argType = func.argTypes()[i];
                    String argName = func.argNames()[i];
                    if(argName == null) {
                        errors.add(new Exception("Missing argument name for parameter "+i+" of "+func.name()));
                    }
                    else if(argName.equals(paramName)) {
                        errors.add(new Exception("Cyclical dependency at argument "+i+" of "+func.name()));
                    }
                    else {
                        List<IFunc> params = funcMap.get(argName);
                        if(params == null || params.isEmpty()) {
                            errors.add(new Exception("No values are defined for parameter "+argName+" (argument "+i+" of "+func.name()+")"));
                        }
                        else {
                            for(IFunc pf: params) {
                                // Every alternative under the name must fit the argument.
                                // isAssignableFrom does no boxing or widening, so a long argument
                                // accepts long values, such as elements of long[] nums, but not
                                // int or Long ones.
                                if(!argType.isAssignableFrom(pf.resultType())) {
                                    String msg = String.format("%s is incompatible with argument %d of %s: %s is not assignable from %s",
                                            pf.name(), i, func.name(), argType, pf.resultType());
                                    errors.add(new Exception(msg));
                                }
                            }
                        }
                    }
                }
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
            }
        }
        return funcMap;
    }

    /**
     * This method is used to collect all the functions that populate all the
     * {@link FixtureParam} annotations.
     * 
     * @param paramFuncs collection for storing the IFunc instances by parameter name
     * @param klass the fixture class to search for annotations
     * @throws InitializationError if an annotated member is not valid
     */
    private static void getAnnotatedParameters(
            MultiMap<String, IFunc> paramFuncs, Class<?> klass) throws InitializationError {
        List<Throwable> errors = new ArrayList<Throwable>();
        for(final Method method: klass.getDeclaredMethods()) {
            FixtureParam annotation = method.getAnnotation(FixtureParam.class);
            if(annotation != null) {
                String paramName = annotation.value();
                // Builders are stored under "builder" and the parent fixture under "parent" in
                // this same map, so a parameter with either name would mix into them.
                if(BUILDER_PARAM.equals(paramName) || PARENT_PARAM.equals(paramName)) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " uses invalid parameter name ('"+paramName+"' is reserved for internal use)"));
                }
                if(!Modifier.isStatic(method.getModifiers())) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " should be static"));
                }
                if(!Modifier.isPublic(method.getModifiers())) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " should be public"));
                }
                if(method.getReturnType() == void.class) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " should return a value"));
                }
                // Methods cannot produce multiple values, so only fields can provide several
                // values under one parameter.
                if(annotation.mult()) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " cannot return multiple values"));
                }
                final String[] argNames = getAnnotatedArgumentNames(method.getParameterAnnotations());
                // Errors are raised before the next member is examined, so all problems of one
                // member are reported together.
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
                IFunc func = new IFunc() {
                    @Override
                    public Object run(Object... args) throws Exception {
                        return invokeMethod(method, null, args);
                    }

                    @Override
                    public Class<?> resultType() {
                        return annotation.mult()
                            ? method.getReturnType().getComponentType()
                            : method.getReturnType();
                    }

                    @Override
                    public boolean resultMult() {
                        return annotation.mult();
                    }

                    @Override
                    public String name() {
                        return method.getName();
                    }

                    @Override
                    public Class<?>[] argTypes() {
                        return method.getParameterTypes();
                    }

                    @Override
                    public String[] argNames() {
                        return argNames;
                    }
                    @Override
                    public String toString() {
                        return this.name();
                    };
                };
                paramFuncs.puts(paramName, func); 
            }
        }
        for(Field field: klass.getDeclaredFields()) {
            final FixtureParam annotation = field.getAnnotation(FixtureParam.class);
            if(annotation != null) {
                String paramName = annotation.value();
                if(BUILDER_PARAM.equals(paramName) || PARENT_PARAM.equals(paramName)) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " uses invalid parameter name ('"+paramName+"' is reserved for internal use)"));
                }
                if(!Modifier.isStatic(field.getModifiers())) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should be static"));
                }
                if(!Modifier.isPublic(field.getModifiers())) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should be public"));
                }
                // With mult the array's elements are the values, and resultType reports the
                // component type, e.g. long for long[] nums.
                if(annotation.mult() && !field.getType().isArray()) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should return an array of independent values"));
                }
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
                IFunc func = new IFunc() {
                    @Override
                    public Object run(Object... args) throws Exception {
                        // The field is read on every run, so later values follow any reassignment
                        // of it.
                        return field.get(null);
                    }

                    @Override
                    public Class<?> resultType() {
                        return annotation.mult()
                                ? field.getType().getComponentType()
                                : field.getType();
                    }

                    @Override
                    public boolean resultMult() {
                        return annotation.mult();
                    }

                    @Override
                    public String name() {
                        return field.getName();
                    }

                    @Override
                    public Class<?>[] argTypes() {
                        return new Class<?>[0];
                    }

                    @Override
                    public String[] argNames() {
                        return new String[0];
                    }
                    @Override
                    public String toString() {
                        return this.name();
                    };
                };
                paramFuncs.puts(paramName, func); 
            }
        }
    }

    /**
     * Collects all the builder functions. This will examine the fixture class for all
     * {@link FixtureBuilder} annotated methods, constructors and fields, and will register them
     * using the name "builder" to collect the various functions that need to return Fixture
     * instances.
     * Builder methods and fields must produce values assignable to the fixture class.
     * 
     * @param builderFuncs collection for storing the IFunc instances for the builders
     * @param klass the fixture class to search for annotations
     * @throws InitializationError if an annotated member is not valid
     */
    private static void getAnnotatedBuilders(
            MultiMap<String, IFunc> builderFuncs, final Class<?> klass) throws InitializationError {
        List<Throwable> errors = new ArrayList<Throwable>();
        for(final Method method: klass.getDeclaredMethods()) {
            FixtureBuilder annotation = method.getAnnotation(FixtureBuilder.class);
            if(annotation != null) {
                if(!Modifier.isStatic(method.getModifiers())) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " should be static"));
                }
                if(!Modifier.isPublic(method.getModifiers())) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " should be public"));
                }
                // The returned type must be klass or a subtype of it.
                if(!klass.isAssignableFrom(method.getReturnType())) {
                    errors.add(new Exception(methodDesc(method, klass)
                            + " should return "+klass));
                }
                final String[] argNames = getAnnotatedArgumentNames(method.getParameterAnnotations());
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
                IFunc func = new IFunc() {
                    @Override
                    public Object run(Object... args) throws Exception {
                        return invokeMethod(method, null, args);
                    }

                    @Override
                    public Class<?> resultType() {
                        return method.getReturnType();
                    }

                    @Override
                    public boolean resultMult() {
                        return false;
                    }

                    @Override
                    public String name() {
                        return method.getName();
                    }

                    @Override
                    public Class<?>[] argTypes() {
                        return method.getParameterTypes();
                    }

                    @Override
                    public String[] argNames() {
                        return argNames;
                    }
                    @Override
                    public String toString() {
                        return this.name();
                    };
                };
                // All builders share one list under "builder": methods first, then constructors,
                // then fields.
                builderFuncs.puts(BUILDER_PARAM, func); 
            }
        }
        int ctorCount = 0;
        for(final Constructor<?> ctor: klass.getDeclaredConstructors()) {
            FixtureBuilder annotation = ctor.getAnnotation(FixtureBuilder.class);
            if(annotation != null) {
                // The index counts only annotated constructors, in getDeclaredConstructors order.
                // The first is named by the class's simple name, later ones get ":1", ":2"...,
                // e.g. "UnitTest:1".
                final int ctorIdx = ctorCount++;
                if(!Modifier.isPublic(ctor.getModifiers())) {
                    errors.add(new Exception(ctorDesc(ctorIdx, klass)
                            + " should be public"));
                }
                final String[] argNames = getAnnotatedArgumentNames(ctor.getParameterAnnotations());
                // The first constructor parameter of a non-static member class receives the
                // enclosing instance. It is bound to the "parent" fixture regardless of its
                // annotation.
                if(klass.isMemberClass() && !Modifier.isStatic(klass.getModifiers())) {
                    argNames[0] = PARENT_PARAM;
                }
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
                IFunc func = new IFunc() {
                    @Override
                    public Object run(Object... args) throws Exception {
                        return invokeConstructor(ctor, args);
                    }

                    @Override
                    public Class<?> resultType() {
                        return ctor.getDeclaringClass();
                    }

                    @Override
                    public boolean resultMult() {
                        return false;
                    }

                    @Override
                    public String name() {
                        return ctorIdx==0
                                ? ctor.getDeclaringClass().getSimpleName()
                                : ctor.getDeclaringClass().getSimpleName()+":"+ctorIdx;
                    }

                    @Override
                    public Class<?>[] argTypes() {
                        return ctor.getParameterTypes();
                    }

                    @Override
                    public String[] argNames() {
                        return argNames;
                    }
                    @Override
                    public String toString() {
                        return this.name();
                    };
                };
                builderFuncs.puts(BUILDER_PARAM, func); 
            }
        }
        for(final Field field: klass.getDeclaredFields()) {
            FixtureBuilder annotation = field.getAnnotation(FixtureBuilder.class);
            if(annotation != null) {
                if(!Modifier.isStatic(field.getModifiers())) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should be static"));
                }
                if(!Modifier.isPublic(field.getModifiers())) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should be public"));
                }
                if(annotation.mult() && !field.getType().isArray()) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should return an array of independent values"));
                }
                // A mult field holds an array of fixtures, one fixture per element, so its
                // component type must fit klass; a field that is no array has none to check.
                else if(!klass.isAssignableFrom(
                        annotation.mult()
                                ? field.getType().getComponentType()
                                : field.getType())) {
                    errors.add(new Exception(fieldDesc(field, klass)
                            + " should be of type "+klass));
                }
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
                IFunc func = new IFunc() {
                    @Override
                    public Object run(Object... args) throws Exception {
                        return field.get(null);
                    }

                    @Override
                    public Class<?> resultType() {
                        return annotation.mult()
                                ? field.getType().getComponentType()
                                : field.getType();
                    }

                    @Override
                    public boolean resultMult() {
                        return annotation.mult();
                    }

                    @Override
                    public String name() {
                        return field.getName();
                    }

                    @Override
                    public Class<?>[] argTypes() {
                        return new Class<?>[0];
                    }

                    @Override
                    public String[] argNames() {
                        return new String[0];
                    }
                    @Override
                    public String toString() {
                        return this.name();
                    };
                };
                builderFuncs.puts(BUILDER_PARAM, func); 
            }
        }
    }
    /**
     * Pastes together the available annotations to form the parameter list for a given method.
     * @param argAnnotations the list of parameter list annotations for the contructor/method being
     *            examined, all of which should be {@link FixtureArg}
     * @return names to be used to lookup parameters
     * @throws InitializationError not thrown by the current implementation
     */
    private static String[] getAnnotatedArgumentNames(Annotation[][] argAnnotations)
            throws InitializationError {
        // For UnitTest's constructor the unannotated num becomes "0", the name nums is registered
        // under, while str becomes "str".
        String[] names = new String[argAnnotations.length];
        for(int i=0; i<argAnnotations.length; ++i) {
            for(Annotation an: argAnnotations[i]) {
                // The first FixtureArg on a parameter wins.
                if(an instanceof FixtureArg) {
                    names[i] = ((FixtureArg)an).value();
                    break;
                }
            }
            if(names[i] == null) {
                // Unannotated arguments are named by their position
                names[i] = Integer.toString(i);
            }
        }
        return names;
    }

    /**
     * Collects all the child suite classes as annotated members of the given class and as passed
     * in on the {@link ChildSuites} annotation, checking that they are accessible.
     * <b>Note that this does not actually check that the child suites have proper
     * {@link FixtureBuilder builders}</b> so bad suite parameters may cause tests to
     * {@link InitializationError}.
     * 
     * @param klass the class whose child suites are collected
     * @return the child suite classes
     * @throws InitializationError if a child suite class is not valid
     */
    private static List<Class<?>> getChildSuites(Class<?> klass)
            throws InitializationError {
        List<Throwable> errors = new ArrayList<Throwable>();
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Annotated member classes are collected first, then ChildSuites entries, and they run in
        // that order.
        for(Class<?> iclass: klass.getClasses()) {
            InnerChildSuite annotation = iclass.getAnnotation(InnerChildSuite.class);
            if(annotation != null) {
                if(!Modifier.isPublic(iclass.getModifiers())) {
                    errors.add(new Exception("Class "+iclass.getSimpleName()+" should be public"));
                }
                if(!errors.isEmpty()) {
                    throw new InitializationError(errors);
                }
                classes.add(iclass);
            }
        }
        ChildSuites annotation = klass.getAnnotation(ChildSuites.class);
        if(annotation == null) {
            return classes;
        }
        for(Class<?> iclass: annotation.value()) {
            if(!Modifier.isPublic(iclass.getModifiers())) {
                errors.add(new Exception("Class "+iclass.getSimpleName()+" should be public"));
            }
            // A non-static member class needs an enclosing instance, which is the parent fixture,
            // so its declaring class must be klass or a supertype of it.
            if(iclass.isMemberClass() && !Modifier.isStatic(iclass.getModifiers())
                    && !iclass.getDeclaringClass().isAssignableFrom(klass)) {
                errors.add(new Exception("Class "+iclass.getSimpleName()+" should be static or a member class of "+klass.getSimpleName()));
            }
            if(!errors.isEmpty()) {
                throw new InitializationError(errors);
            }
            classes.add(iclass);
        }
        return classes;
    }

    private static String fieldDesc(Field field, Class<?> klass) {
        final StringBuilder sb = new StringBuilder("Field ");
        if(klass != null) {
            sb.append(klass.getSimpleName()).append('.');
        }
        sb.append(field.getName());
        return sb.toString();
    }

    private static String methodDesc(Method method, Class<?> klass) {
        final StringBuilder sb = new StringBuilder("Method ");
        if(klass != null) {
            sb.append(klass.getSimpleName()).append('.');
        }
        sb.append(method.getName()).append("()");
        return sb.toString();
    }

    /**
     * Gives e.g. "Constructor UnitTest.ctor:0()", using the same index as the builder's name.
     */
    private static String ctorDesc(int idx, Class<?> klass) {
        final StringBuilder sb = new StringBuilder("Constructor ");
        if(klass != null) {
            sb.append(klass.getSimpleName()).append('.');
        }
        sb.append("ctor:").append(idx).append("()");
        return sb.toString();
    }

    /**
     * Runs a method with the given objects and returns the value if successful.
     * 
     * @param method the method to invoke
     * @param thisobj the instance to invoke on, or {@code null} for static methods
     * @param args the arguments
     * @return the method return value
     * @throws Exception the exception thrown by the method
     */
    @SuppressWarnings("unchecked")
    private static <T> T invokeMethod(Method method, Object thisobj, Object...args) throws Exception {
        try {
            return (T)method.invoke(thisobj, args);
        }
        catch (InvocationTargetException ex) {
            // Unwrapping lets an IllegalParametersException from user code reach
            // getNormalizedFuncs as itself; left wrapped, it would count as a failure. Throwables
            // that are not Exceptions, such as AssertionError, are wrapped in a plain Exception.
            if(ex.getTargetException() instanceof Exception) {
                throw (Exception)ex.getTargetException();
            }
            throw new Exception(ex.getTargetException());
        }
    }

    /**
     * Runs a constructor with the given objects and returns an instance if successful.
     * 
     * @param ctor the constructor to invoke
     * @param args the arguments
     * @return an instance of the object the constructor creates
     * @throws Exception the exception thrown by the constructor
     */
    private static <T> T invokeConstructor(Constructor<? extends T> ctor, Object...args)
            throws Exception {
        try {
            return ctor.newInstance(args);
        }
        catch (InvocationTargetException ex) {
            // As in invokeMethod, unwrapping keeps IllegalParametersException recognizable; other
            // throwables are wrapped below.
            if(ex.getTargetException() instanceof Exception) {
                // We want to allow for assertions and the like in our constructors
                throw (Exception)ex.getTargetException();
            }
            throw new Exception(ex.getTargetException());
        }
    }

    /**
     * Expands to 12 fixtures. "str" has bar[nums:0] ("1"; bar rejects 2) and foo, and "0" has
     * nums:0 and nums:1. The constructor and FixtureA each give 2×2=4, FixtureB drops num 2 with
     * foo and gives 3, and FixtureC gives 1. Argument values combine independently, so num 2 can
     * pair with str "1".
     */
    @RunWith(DynamicParameterized.class)
    @ChildSuites({UnitTest.ChildY.class})
    public static class UnitTest {

        @FixtureParam(value="0",mult=true)
        public static long[] nums = {1,2};

        @FixtureParam(value="str")
        public static String foo = "foo";

        @FixtureParam(value="str")
        public static String bar(@FixtureArg("0") long num) {
            // Rejecting here removes bar[nums:1], leaving "str" with two values.
            if( num == 2 ) {
                throw new IllegalParametersException();
            }
            return Long.toHexString(num);
        }

        @FixtureBuilder
        public UnitTest(long num, @FixtureArg("str") String str) {
            // The constructor counts 0 to 1, setUp 1 to 2 and tearDown 2 to 1. A fresh instance
            // per test keeps these checks from drifting.
            Assert.assertEquals("ctor() must run before all other instance methods", 0L, instancestage++);
            this.num = num;
            this.str = str;
        }

        @FixtureBuilder
        public static UnitTest FixtureA(long num, @FixtureArg("str") String str) {
            return new UnitTest(num + 10, str);
        }

        @FixtureBuilder
        public static UnitTest FixtureB(long num, @FixtureArg("str") String str) {
            if( num == 2 && str == foo) {
                throw new IllegalParametersException();
            }
            return new UnitTest(num + 100, str);
        }

        @FixtureBuilder(mult=true)
        public static UnitTest FixtureC[] = { new UnitTest(5, "bic") };

        protected static int staticStage = 0;
        protected int instancestage = 0;
        protected final long num;
        protected final String str;

        @Override
        public String toString() {
            return getClass().getSimpleName()+"@"+System.identityHashCode(this)+"["+num+","+str+"]";
        }
        /**
         * Called before any test is run.
         * @throws Exception
         */
        @BeforeClass
        public static void setUpBeforeClass() throws Exception {
            // staticStage checks that @BeforeClass runs once for the whole suite, not once per
            // fixture.
            Assert.assertEquals("setUpBeforeClass() must run once before all other test methods", 0L, staticStage++);
        }

        /**
         * After ctor, this is the last thing to happen before the @Test methods
         * @throws Exception
         */
        @Before
        public void setUp() throws Exception {
            Assert.assertEquals("setUpBeforeClass() must run once before all other test methods", 1L, staticStage);
            Assert.assertEquals("setUp() must run after ctor but before all tests", 1L, instancestage++);
        }

        @Test
        public void testAlpha() {
            Assert.assertEquals("setUpBeforeClass() must run once before all other test methods", 1L, staticStage);
            Assert.assertEquals("Tests must run between setup() and tearDown()", 2L, instancestage);
        }

        @Test
        public void testBeta() {
            Assert.assertEquals("setUpBeforeClass() must run once before all other test methods", 1L, staticStage);
            Assert.assertEquals("Tests must run between setup() and tearDown()", 2L, instancestage);
        }

        @Test
        @Ignore
        // Must have the @Test with this
        public void testIgnored() {
            Assert.fail("Ignore annotation should prevent class from running");
        }

        @After
        public void tearDown() throws Exception {
            Assert.assertEquals("setUpBeforeClass() must run before all instance methods", 1L, staticStage);
            Assert.assertEquals("tearDown() must run after all tests", 2L, instancestage--);
        }

        /**
         * Called once after all tests have run.
         * @throws Exception
         */
        @AfterClass
        public static void tearDownAfterClass() throws Exception {
            Assert.assertEquals("tearDownAfterClass() must run once after all other test methods", 1L, staticStage--);
        }
        @InnerChildSuite
        public class ChildX {
            @FixtureBuilder
            public ChildX() {
                // num here belongs to the enclosing fixture; rejecting even values leaves ChildX
                // out under those fixtures.
                if(num%2 == 0) {
                    throw new IllegalParametersException();
                }
            }
            @Test
            public void test() {
                Assert.assertEquals("setUpBeforeClass() must run once before all other test methods", 1L,
                        staticStage);
            }
        }
        // ChildY is static and runs for every fixture through @ChildSuites without using the
        // parent.
        public static class ChildY {
            protected int childstage = 0;
            @FixtureBuilder
            public ChildY() {
                Assert.assertEquals("Child ctor() must run before all other child instance methods", 0L, childstage++);
            }
            @Before
            public void setUp() throws Exception {
                Assert.assertEquals("setUpBeforeClass() must run once before all other test methods", 1L, staticStage);
                Assert.assertEquals("Child setUp() must run after child ctor but before all child tests", 1L, childstage++);
            }
            @Test
            public void test() {
                Assert.assertEquals("setUpBeforeClass() must run once before all child test methods", 1L, staticStage);
            }
            @After
            public void tearDown() throws Exception {
                Assert.assertEquals("setUpBeforeClass() must run before all instance methods", 1L, staticStage);
                Assert.assertEquals("Child tearDown() must run after all child tests", 2L, childstage--);
            }
        }
    }

    private static class MultiMap<KeyT,ValueT> extends HashMap<KeyT, List<ValueT>> {
        public MultiMap() {
            super();
        }
        /**
         * Appends under the key, keeping registration order; get still returns null for unknown
         * keys.
         */
        public boolean puts(KeyT key, ValueT value) {
            List<ValueT> values = super.get(key);
            if(values == null) {
                values = new ArrayList<ValueT>();
                super.put(key, values);
            }
            return values.add(value);
        }
    }
}
