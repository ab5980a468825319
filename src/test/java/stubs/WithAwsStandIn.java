package stubs;

import com.nortetix.fmkit.PluginStartTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.util.List;

/**
 * Tests that run against the AWS stand-in: it is started for the test class, and requests of
 * this JVM and of the plug-in's child process go to it.
 */
public abstract class WithAwsStandIn {
    protected static AwsStandIn aws;

    @BeforeAll
    static void startAws() throws Exception {
        aws = AwsStandIn.start(0);
        System.setProperty("com.nortetix.aws.endpoint", aws.getEndpoint());
    }

    @AfterAll
    static void stopAws() {
        System.clearProperty("com.nortetix.aws.endpoint");
        aws.stop();
    }

    /** The host's output for these lines, with the plug-in's requests going to the stand-in. */
    protected static String runPlugin(String... lines) throws Exception {
        return PluginStartTest.runHost(List.of("-Djava.awt.headless=true", "-Dcom.nortetix.aws.endpoint=" + aws.getEndpoint()), lines);
    }
}
