/*
 * Starts a private MariaDB server for tests and gives them a way to run SQL and a matching
 * config.yml. The constructor initialises a data directory with mariadb-install-db, takes a free
 * port and launches mariadbd without grant tables. It then polls until a root connection succeeds,
 * and close stops the process. Both sql and config depend on the port fixed in the constructor,
 * and each sql call opens and closes its own connection.
 */
package net.lorletix.essentials.core.storage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.lorletix.essentials.lib.mariadb.Driver;

/** A MariaDB server of the tests' own: mariadbd on a temporary data directory and a free port of 127.0.0.1. */
final class LocalMariaDb implements AutoCloseable {

    final int port;
    private final Process process;

    LocalMariaDb(File dir) throws Exception {
        File data = new File(dir, "data");
        File log = new File(dir, "mariadb.log");
        data.mkdirs();
        // Both tools get the name of the current user, so the data files and the server run under
        // whoever runs the tests.
        String user = "--user=" + System.getProperty("user.name");
        Process install = new ProcessBuilder(find("mariadb-install-db"), "--no-defaults", "--datadir=" + data, user,
                "--skip-test-db").redirectErrorStream(true).redirectOutput(log).start();
        // A nonzero exit stops here with the install log attached, since the server cannot start
        // on an uninitialised directory.
        if (install.waitFor() != 0) throw new IllegalStateException("mariadb-install-db failed:\n" + Files.readString(log.toPath()));
        // Binding port 0 lets the operating system choose a free port. The socket is closed at
        // once so that mariadbd can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Skipping grant tables lets the password-less root login in connect succeed. The socket
        // file lives in the test directory, and output is appended after the install log.
        process = new ProcessBuilder(find("mariadbd"), "--no-defaults", "--datadir=" + data, user, "--port=" + port,
                "--bind-address=127.0.0.1", "--socket=" + new File(dir, "sock"), "--skip-grant-tables")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Polls every 100 ms for up to 60 seconds, treating a failed connection as not ready yet.
        // It gives up early if the process has died, closing it and throwing with the whole log.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(100)) {
            try (Connection ignored = connect("")) {
                return;
            } catch (SQLException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    close();
                    throw new IllegalStateException("mariadbd did not start:\n" + Files.readString(log.toPath()));
                }
            }
        }
    }

    /** The package mariadb-server puts mariadbd in /usr/sbin, which a user's PATH may lack. */
    private static String find(String name) {
        // PATH is searched first and the two sbin folders last. A missing PATH gives an empty
        // first entry, which matches nothing.
        String path = System.getenv().getOrDefault("PATH", "") + File.pathSeparator + "/usr/sbin:/usr/local/sbin";
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, name);
            if (file.canExecute()) return file.getPath();
        }
        throw new IllegalStateException(name + " not found: install the package mariadb-server");
    }

    private Connection connect(String database) throws SQLException {
        Properties login = new Properties();
        login.setProperty("user", "root");
        // The empty database name used by both callers gives a URL ending in a slash, meaning no
        // default database. Statements must therefore name tables as database.table, for example
        // se.sb_player.
        return new Driver().connect("jdbc:mariadb://127.0.0.1:" + port + "/" + database, login);
    }

    /** Runs one statement; a query gives the first column of each row. */
    List<String> sql(String statement) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(""); Statement st = connection.createStatement()) {
            // execute returns true only when a result set came back, so updates and DDL such as
            // CREATE DATABASE return an empty list.
            if (st.execute(statement)) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }

    /** A config.yml that points storage at the given database of this server. */
    String config(String type, String database) {
        return "storage:\n  type: " + type + "\n  mysql:\n    host: 127.0.0.1\n    port: " + port
                + "\n    database: " + database + "\n    username: root\n";
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // destroy asks the process to stop. If it is still running after 30 seconds, it is killed
        // outright.
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
