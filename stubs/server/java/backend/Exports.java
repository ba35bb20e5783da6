/*
 * Stand-in for the export side of the operations backend (not available here): writes .xls files of list rows
 * in the background, answers their readiness, and keeps the list of past exports.
 */
package backend;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class Exports {
    static final class Job {
        String filename, type, logwhere, createdAt, owner;
        int num, polls;
        Path file;
        Future<?> written;
    }

    private final Path dir;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-export");
        t.setDaemon(true);
        return t;
    });
    private final List<Job> jobs = new ArrayList<>();

    Exports() throws IOException {
        dir = Files.createTempDirectory("backend-exports");
    }

    /** Queues the spreadsheet of rows (columns "key:header,...") and records the export. */
    synchronized Job create(String type, String owner, String logwhere, String columns, List<Map<String, Object>> rows) {
        LocalDateTime now = LocalDateTime.now();
        Job job = new Job();
        job.num = jobs.size() + 1;
        job.filename = type + "_" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "_" + job.num;
        job.type = type;
        job.owner = owner;
        job.logwhere = logwhere;
        job.createdAt = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        job.file = dir.resolve(job.filename + ".xls");
        job.written = writer.submit(() -> { write(job.file, columns.split(","), rows); return null; });
        jobs.add(job);
        return job;
    }

    private static void write(Path file, String[] columns, List<Map<String, Object>> rows) throws IOException {
        try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet("data");
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.length; c++) head.createCell(c).setCellValue(columns[c].split(":", 2)[1]);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.length; c++)
                    row.createCell(c).setCellValue(String.valueOf(rows.get(r).get(columns[c].split(":", 2)[0])));
            }
            book.write(out);
        }
    }

    synchronized Job find(String owner, String filename) {
        return jobs.stream().filter(j -> j.owner.equals(owner) && j.filename.equals(filename)).findFirst().orElse(null);
    }

    /** Readiness: the first poll of an export answers 0 (not ready); later polls wait for the file and answer 1. */
    static int state(Job job) throws Exception {
        if (job.polls++ == 0) return 0;
        job.written.get();
        return 1;
    }

    /** The written file of an export, by file name (without .xls), or null. */
    Path file(String filename) throws Exception {
        Job job;
        synchronized (this) {
            job = jobs.stream().filter(j -> j.filename.equals(filename)).findFirst().orElse(null);
        }
        if (job == null) return null;
        job.written.get();
        return job.file;
    }

    /** Past exports of owner, newest first, filtered by type, keyword (file name or conditions) and ts/tf. */
    synchronized List<Map<String, Object>> list(String owner, Map<String, String> p) {
        String type = Data.get(p, "type"), keyword = Data.get(p, "keyword");
        return jobs.stream().filter(j -> j.owner.equals(owner) && (type.isEmpty() || type.equals(j.type))
                        && (j.filename.contains(keyword) || j.logwhere.contains(keyword)) && Data.inRange(p, j.createdAt))
                .sorted(Comparator.comparingInt((Job j) -> j.num).reversed())
                .map(j -> Data.obj("filename", j.filename, "num", String.valueOf(j.num), "logwhere", j.logwhere,
                        "type", j.type, "created_at", j.createdAt))
                .toList();
    }

    void close() {
        writer.shutdownNow();
        try (var files = Files.list(dir)) {
            for (Path f : files.toList()) Files.deleteIfExists(f);
            Files.deleteIfExists(dir);
        } catch (IOException ignored) {
            // a temp folder left behind is harmless
        }
    }
}
