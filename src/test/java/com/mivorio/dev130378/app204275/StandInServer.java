package com.mivorio.dev130378.app204275;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * The stations' stand-in stream host (stubs/.../stationserver/StationServer.java) on port 8000, which the stations'
 * arrays name: started by its main in a JVM of its own, so that a test can stop it; or the one already running there.
 */
final class StandInServer {
    private final Process process;

    StandInServer() throws IOException, InterruptedException {
        if (listening()) {
            process = null;
            return;
        }
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/com/mivorio/dev130378/app204275/stationserver/StationServer.java", "8000")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
        if (!listening()) {
            process.destroy();
            throw new IOException("the station server did not start");
        }
    }

    /** Stops the server if the test started it; false when it is another's. */
    boolean stop() throws InterruptedException {
        if (process == null) {
            return false;
        }
        process.destroy();
        process.waitFor();
        return true;
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 8000)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
