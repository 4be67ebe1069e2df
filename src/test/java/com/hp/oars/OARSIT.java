package com.hp.oars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the packaged target/oars.jar as a user does, from a temporary folder.
 */
public class OARSIT {

    private final File jar = new File("target/oars.jar").getAbsoluteFile();
    private final List<Process> started = new ArrayList<Process>();

    @After
    public void stop() throws Exception {
        for (Process p : started) {
            p.destroy();
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
        }
    }

    private Process start(File log, String... options) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(Arrays.asList(options));
        cmd.add("-jar");
        cmd.add(jar.getPath());
        File dir = Files.createTempDirectory("oars").toFile();
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        started.add(p);
        return p;
    }

    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Test
    public void startsServesAndRefusesASecondStart() throws Exception {
        File log = File.createTempFile("oars", ".log");
        start(log);
        Wait.main(new String[] {"8081"});
        assertTrue(get("http://127.0.0.1:8081/").contains("OARS client"));
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("OARS - Starting"));
        assertTrue(out, out.contains("base.dir = " + jar.getParent()));

        File second = File.createTempFile("oars", ".log");
        Process p = start(second);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8)
                .contains("OARS client is already running"));

        try {
            new Socket("127.0.0.2", 8081).close();
            fail("only 127.0.0.1 should be bound");
        } catch (ConnectException e) {
            // refused, as it should be
        }
    }

    @Test
    public void bindAllServesTheWarOfBaseDir() throws Exception {
        File base = Files.createTempDirectory("base").toFile();
        ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(base, "oars.war")));
        war.putNextEntry(new ZipEntry("index.html"));
        war.write("the war of base.dir".getBytes(StandardCharsets.UTF_8));
        war.close();

        start(File.createTempFile("oars", ".log"), "-Doars.bind.all", "-Dbase.dir=" + base);
        Wait.main(new String[] {"8081"});
        assertTrue(get("http://127.0.0.2:8081/").contains("the war of base.dir"));
    }

    @Test
    public void trayIconIsAnImage() throws Exception {
        assertNotNull(ImageIO.read(OARS.class.getResource("/tray.gif")));
    }
}
