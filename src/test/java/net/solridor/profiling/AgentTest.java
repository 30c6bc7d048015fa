/*
 * Checks that Agent hands out the JVM's Instrumentation and also stores it in the system
 * properties under INST_KEY. A second copy of Agent, defined by a class loader that does not
 * delegate to the test class path, returns the same instance. Once the property is removed, that
 * copy's getInstr fails with a NullPointerException whose message names the jar and the -javaagent
 * flag. The property is put back in a finally block so later tests still find it.
 */
package net.solridor.profiling;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Test;

/**
 * Runs with DebugUtils.jar loaded by -javaagent, as the build's test JVM is started.
 */
public class AgentTest {

    private static final String INST_KEY = "java.vm.instrumentation";

    /** Loads a copy of Agent from the built classes, apart from the copy the agent started. */
    private static Class<?> freshCopy() throws Exception {
        URL built = Agent.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent skips the application loader, so Agent is defined again from the build
        // output, and assertNotSame proves the two classes differ.
        Class<?> copy = new URLClassLoader(new URL[]{built}, null).loadClass(Agent.class.getName());
        assertNotSame(Agent.class, copy);
        return copy;
    }

    @Test
    public void agentHandsOverTheJvmInstrumentation() {
        Instrumentation inst = Agent.getInstr();
        assertSame(inst, System.getProperties().get(INST_KEY));
        // Getting a larger size for 16 longs than for none shows that the object is a working
        // Instrumentation.
        assertTrue(inst.getObjectSize(new long[16]) > inst.getObjectSize(new long[0]));
    }

    @Test
    public void copyInAnotherLoaderFindsTheSameInstance() throws Exception {
        assertSame(Agent.getInstr(), freshCopy().getMethod("getInstr").invoke(null));
    }

    @Test
    public void withoutTheAgentGetInstrNamesTheJar() throws Exception {
        Properties props = System.getProperties();
        Object inst = props.remove(INST_KEY);
        try {
            // Reflection wraps the exception from getInstr in InvocationTargetException, so its
            // cause is checked.
            freshCopy().getMethod("getInstr").invoke(null);
            fail("getInstr() found no agent and still returned");
        } catch (InvocationTargetException ex) {
            assertTrue(ex.getCause() instanceof NullPointerException);
            assertTrue(ex.getCause().getMessage().contains("-javaagent:DebugUtils.jar"));
        } finally {
            props.put(INST_KEY, inst);
        }
    }
}
