// Stand-in for the update server, which can't be had here. It serves the folder DIR given on its
// command line: GET /<appID>/<updaterID> answers the files of DIR/<appID>/<updaterID>/ as a zip,
// signed SHA256withRSA with a key pair made at start (signature in the header X-Signature, Base64),
// or 404 where that folder does not exist. It listens on 127.0.0.1 only and prints the two
// settings a run needs: its URL and its Base64 X.509 public key.
// Run from the project root: java stubs/UpdateServer.java DIR
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public static void main(final String[] args) throws Exception {
        final File root = new File(args[0]);
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The client form-encodes each of the two names.
            final String[] names = exchange.getRequestURI().getRawPath().substring(1).split("/");
            final Path app = names.length != 2 ? null : root.toPath().resolve(URLDecoder.decode(names[0], "UTF-8")).resolve(URLDecoder.decode(names[1], "UTF-8"));
            if (app == null || !Files.isDirectory(app)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] data = zip(app);
            try {
                final Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(keys.getPrivate());
                signer.update(data);
                exchange.getResponseHeaders().set("X-Signature", Base64.getEncoder().encodeToString(signer.sign()));
            } catch (final Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        System.out.println("awuserver.appwork=http://127.0.0.1:" + server.getAddress().getPort());
        System.out.println("awukey.appwork=" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    // The folder's files and subfolders, with paths relative to it; folders end in a slash.
    private static byte[] zip(final Path app) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(app)) {
            paths = walk.filter(path -> !path.equals(app)).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (final Path path : paths) {
                final String name = app.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
