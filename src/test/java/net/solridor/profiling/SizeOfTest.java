/*
 * Tests SizeOf's static shallow-size helpers against Instrumentation and against each other, and
 * tests its instance walk over a small cyclic graph that is built fresh for each test. The
 * instance state in use is ignoredObjects and log, both set before a walk. The header test uses
 * reflection to clear Agent.INST and SizeOf's cached header fields, which shows that a header is
 * measured again once the agent is back. The final test runs SizeOf's own UnitTest.
 */
package net.solridor.profiling;

import static net.solridor.profiling.SizeOf.sizeOf;
import static net.solridor.profiling.SizeOf.sizeOfField;
import static net.solridor.profiling.SizeOf.sizeOfHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Sizes depend on the JVM, so each is checked against Instrumentation or another SizeOf figure.
 */
public class SizeOfTest {

    /**
     * Two reference fields and one int, enough to build cycles and shared branches.
     */
    static class Node {
        Object a;
        Object b;
        int n;

        Node(Object a, Object b) {
            this.a = a;
            this.b = b;
        }
    }

    /**
     * count is a primitive, so only first and the subclass's second are static objects, which the
     * test below checks by the count of 2.
     */
    static class Holder {
        static Object first = new int[2];
        static int count = 3;
    }

    static class SubHolder extends Holder {
        static Object second = new int[3];
    }

    /** Holds a reference to its enclosing test, a synthetic field. */
    class Inner {
        Object outer = SizeOfTest.this.getClass();
    }

    /** A small graph, new for each test: root and left refer to each other, and both reach arr. */
    private final long[] arr = new long[4];
    private final Node left = new Node(arr, null);
    private final Node root = new Node(left, arr);

    {
        // Closes the cycle after both nodes exist, so the walk has to stop when it reaches root
        // again.
        left.b = root;
    }

    @Test
    public void deepSizeCountsEachObjectOnce() {
        // Trace: root reaches left and arr, and left reaches arr and root again, so the deep size
        // adds three shallow sizes, each counted once; size is shallow.
        assertEquals(sizeOf(root) + sizeOf(left) + sizeOf(arr), new SizeOf().deepSize(root));
        assertEquals(sizeOf(root), new SizeOf().size(root));
    }

    @Test
    public void sizeOfIsTheJvmShallowSize() {
        Instrumentation inst = Agent.getInstr();
        Object[] arr = {new Object(), "x"};
        assertEquals(0, sizeOf(null));
        assertEquals(inst.getObjectSize(arr), sizeOf(arr));
    }

    @Test
    public void fieldSizesByType() {
        // Every reference has the same size whatever its type, while primitive fields grow from
        // byte to int to long.
        assertEquals(sizeOfField(Object.class), sizeOfField(String.class));
        assertEquals(sizeOfField(Object.class), sizeOfField(long[].class));
        assertTrue(sizeOfField(byte.class) < sizeOfField(int.class));
        assertTrue(sizeOfField(int.class) < sizeOfField(long.class));
    }

    @Test
    public void headerSizesByKindOfClass() {
        // Primitives have no header, arrays share one header whatever their element type, and
        // Node's header matches Object's. Each header fits inside the smallest object of its kind.
        assertEquals(0, sizeOfHeader(int.class));
        assertEquals(sizeOfHeader(byte[].class), sizeOfHeader(String[].class));
        assertEquals(sizeOfHeader(Object.class), sizeOfHeader(Node.class));
        assertTrue(sizeOfHeader(byte[].class) > 0);
        assertTrue(sizeOfHeader(byte[].class) <= sizeOf(new long[0]));
        assertTrue(sizeOfHeader(Object.class) > 0);
        assertTrue(sizeOfHeader(Object.class) <= sizeOf(new Object()));
    }

    /** A header asked for before the agent is loaded into a running JVM is measured once it is. */
    @Test
    public void headerIsMeasuredOnceTheAgentIsLoaded() throws Exception {
        long arrayHeader = sizeOfHeader(byte[].class);
        long objectHeader = sizeOfHeader(Object.class);
        Field inst = Agent.class.getDeclaredField("INST");
        inst.setAccessible(true);
        Object loaded = inst.get(null);
        // With INST null and both caches reset to -1, sizeOfHeader has to measure, which fails
        // with a NullPointerException; INST is restored in finally, and the later equal values
        // show the headers are measured again.
        inst.set(null, null);
        try {
            for (String name : new String[]{"ARRAY_HEADER_SIZE", "OBJECT_HEADER_SIZE"}) {
                Field header = SizeOf.class.getDeclaredField(name);
                header.setAccessible(true);
                header.set(null, -1L);
            }
            for (Class<?> clazz : new Class<?>[]{byte[].class, Object.class}) {
                try {
                    sizeOfHeader(clazz);
                    fail("measured a header without the agent");
                } catch (NullPointerException expected) {
                }
            }
        } finally {
            inst.set(null, loaded);
        }
        assertEquals(arrayHeader, sizeOfHeader(byte[].class));
        assertEquals(objectHeader, sizeOfHeader(Object.class));
    }

    @Test
    public void ignoredStaticAndFlyweightObjectsAddNothing() {
        SizeOf sizeof = new SizeOf();
        // An ignored object adds nothing, so the node's deep size equals its shallow size.
        sizeof.ignoredObjects.add(arr);
        Node node = new Node(arr, null);
        assertEquals(sizeOf(node), sizeof.deepSize(node));

        Set<Object> statics = SizeOf.getStaticObjects(SubHolder.class);
        assertEquals(2, statics.size());
        assertTrue(statics.contains(Holder.first) && statics.contains(SubHolder.second));
        sizeof.ignoredObjects.addAll(statics);
        node = new Node(Holder.first, SubHolder.second);
        assertEquals(sizeOf(node), sizeof.deepSize(node));

        // Each element is a shared constant and adds nothing, while the boxed value from new
        // Integer is a distinct object and is counted.
        Object[] flyweights = {Boolean.TRUE, Integer.valueOf(5), "", String.class, TimeUnit.SECONDS};
        assertEquals(sizeOf(flyweights), new SizeOf().deepSize(flyweights));
        @SuppressWarnings("deprecation")
        Integer boxed = new Integer(5);
        assertFalse(SizeOf.isKnownFlyweight(boxed));
        Object[] fresh = {boxed};
        assertEquals(sizeOf(fresh) + sizeOf(boxed), new SizeOf().deepSize(fresh));
    }

    @Test
    public void deepSizeMapHoldsEachDistinctObject() {
        // Each distinct object maps to the size first reached below it: left's entry leaves out
        // root, which was already visited, giving left plus arr.
        Map<Object, Long> sizes = new SizeOf().deepSizeMap(root);
        assertEquals(3, sizes.size());
        assertEquals(new SizeOf().deepSize(root), (long) sizes.get(root));
        assertEquals(sizeOf(left) + sizeOf(arr), (long) sizes.get(left));
        assertEquals(sizeOf(arr), (long) sizes.get(arr));
    }

    @Test
    public void logMarksRepeatedIgnoredAndSyntheticReferences() {
        Inner inner = new Inner();
        // The second inner is REPEATED, and Inner's reference to its enclosing test is SYNTHETIC.
        // No ignoredObjects are set, so IGNORED comes from a shared constant such as the TimeUnit
        // value. The log ends with the total as "ds=N)".
        Object[] graph = {inner, inner, TimeUnit.SECONDS};
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        SizeOf sizeof = new SizeOf();
        sizeof.log = log;
        long deepSize = sizeof.deepSize(graph);
        String text = log.toString();
        assertTrue(text, text.contains("(REPEATED)"));
        assertTrue(text, text.contains("(IGNORED)"));
        assertTrue(text, text.contains("(SYNTHETIC)"));
        assertTrue(text, text.contains("ds=" + deepSize + ")"));
    }

    @Test
    public void shippedSelfCheckPasses() {
        Result result = JUnitCore.runClasses(SizeOf.UnitTest.class);
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        assertEquals(1, result.getRunCount());
    }
}
