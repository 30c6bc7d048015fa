/*
 * Captures the Instrumentation handed to an agent at JVM startup or on later attach, and getInstr
 * returns it. The instance is also stored in system properties so that a copy of this class loaded
 * elsewhere picks it up during static initialization.
 */
package net.solridor.profiling;

import java.lang.instrument.Instrumentation;
import java.util.Properties;

public class Agent {
    private static final String INST_KEY = "java.vm.instrumentation";
    private static Instrumentation INST = (Instrumentation) System.getProperties().get(INST_KEY);

    public static void premain(String agentArgs, Instrumentation inst) {
        Properties props = System.getProperties();
        // Only the first instance is placed in the properties, while the static field always takes
        // the most recent one.
        if (props.get(INST_KEY) == null) {
            props.put(INST_KEY, inst);
        }
        INST = inst;
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        Properties props = System.getProperties();
        if (props.get(INST_KEY) == null) {
            props.put(INST_KEY, inst);
        }
        INST = inst;
    }

    public static Instrumentation getInstr() {
        if (INST == null) {
            throw new NullPointerException("Instrumentation not found.  Remember to pass '-javaagent:DebugUtils.jar' to the JVM during startup.");
        }
        return INST;
    }
}
