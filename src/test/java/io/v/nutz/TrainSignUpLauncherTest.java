/*
 * Checks that starting the launcher recreates a dropped entity table, and that the example program
 * exits normally after printing one registrant.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.trainSignUp.models.TrainSignUpBlackList;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Dao;

class TrainSignUpLauncherTest extends TrainSignUpTestBase {

    @Test
    void startCreatesMissingTables() throws Exception {
        // Dropping the table first means only the second start can bring it back.
        dao.drop(TrainSignUpBlackList.class);
        // Nutz AOP classes are shared by the JVM: this second container is left open, not deposed
        TrainSignUpLauncher.start();
        assertTrue(dao.exists(TrainSignUpBlackList.class));
    }

    @Test
    void theExamplePrintsTheSignedUpCourse() throws Exception {
        Process example = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), TrainSignUpExample.class.getName()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe, and
        // stderr is merged so a failure's trace shows in the assertion message.
        String printed = new String(example.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, example.waitFor());
        assertTrue(printed.contains("\"hasRegisterNum\": 1"), printed);
    }
}
