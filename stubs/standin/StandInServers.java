// Stand-in: starts the local replacements of the app's backend API and of Amazon S3 together.
package standin;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts both stand-in servers on this machine and finds their seed files.
 *
 * Usage: {@code java standin.StandInServers [backendPort] [s3Port]} (defaults 8089 and 8090, the
 * ports the app's settings point at). The servers run until the process is ended.
 */
public class StandInServers {

    /**
     * System property naming the folder that holds seed.json and geojson/ (default: the folder
     * stubs/standin of the project, found from the working directory, or the class path).
     */
    public static final String SEED_DIR_PROPERTY = "standin.dir";

    public static void main(String[] args) throws Exception {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : BackendServer.DEFAULT_PORT;
        int s3Port = args.length > 1 ? Integer.parseInt(args[1]) : S3Server.DEFAULT_PORT;

        S3Server s3Server = new S3Server(s3Port);
        s3Server.start();
        BackendServer backendServer = new BackendServer(backendPort);
        backendServer.setS3Endpoint(s3Server.getEndpoint());
        backendServer.start();
        System.out.println("Backend stand-in on " + backendServer.getBaseUrl()
                + ", S3 stand-in on " + s3Server.getEndpoint() + " (objects in " + s3Server.getStorageDir() + ")");
    }

    /**
     * A seed file or folder by its name inside stubs/standin: from the folder the system property
     * names, else from stubs/standin under the working directory or one of its parents, else from
     * the class path when it is a plain folder.
     */
    static Path locateSeed(String name) throws FileNotFoundException {
        String dir = System.getProperty(SEED_DIR_PROPERTY);
        if (dir != null && Files.exists(Path.of(dir, name))) {
            return Path.of(dir, name);
        }
        Path folder = Path.of("").toAbsolutePath();
        for (int level = 0; level < 4 && folder != null; level++) {
            Path candidate = folder.resolve("stubs").resolve("standin").resolve(name);
            if (Files.exists(candidate)) {
                return candidate;
            }
            folder = folder.getParent();
        }
        URL url = StandInServers.class.getResource(name);
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return Path.of(url.toURI());
            } catch (URISyntaxException e) {
                // falls through to the error below
            }
        }
        throw new FileNotFoundException("Seed '" + name + "' not found: set -D" + SEED_DIR_PROPERTY
                + "=<folder> or run from the project folder");
    }
}
