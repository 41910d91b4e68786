/*
 * Tests drive Analyzer two ways: through main, with a bucket JSON that maps file paths to status
 * letters and lists directories, checking the written result, failed_files, stats and echoed
 * input; and directly through processClasses and createJSON on parsed source strings.
 * Analyzer.totalClasses and totalFunctions are static and keep growing across tests, so the checks
 * read them first and compare deltas.
 */
package analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.javaparser.StaticJavaParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzerTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, so files written here never
     * collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * Parses the source text into a compilation unit and returns only what processClasses reports
     * for it.
     */
    private static List<ClassInfo> classes(String code) {
        return Analyzer.processClasses(StaticJavaParser.parse(code));
    }

    @Test
    void analyzesBucket() throws Exception {
        Path good = Files.writeString(dir.resolve("Good.java"),
                "class Outer { void a() {} class Inner { void b() {} } }");
        Path bad = Files.writeString(dir.resolve("Bad.java"), "class {");
        // Four paths with different status letters; Same.java and Gone.java are never written to
        // disk.
        JSONObject files = new JSONObject().put(good.toString(), "M").put(bad.toString(), "A")
                .put(dir.resolve("Same.java").toString(), "N").put(dir.resolve("Gone.java").toString(), "D");
        JSONArray dirs = new JSONArray().put(dir.toString());
        Path bucket = Files.writeString(dir.resolve("bucket.json"),
                new JSONObject().put("files", files).put("dirs", dirs).toString());
        Path out = dir.resolve("out.json");
        // Read before main runs because the counters accumulate over every test in the JVM.
        int classesBefore = Analyzer.totalClasses, functionsBefore = Analyzer.totalFunctions;

        Analyzer.main(new String[] { "-i", bucket.toString(), "--output", out.toString() });

        JSONObject output = new JSONObject(Files.readString(out));
        JSONObject result = output.getJSONObject("result");
        // Only Good.java yields a result: the unparsable Bad.java goes to failed_files, and the N
        // and D entries appear in neither.
        assertEquals(1, result.length());
        JSONObject outer = result.getJSONObject(good.toString()).getJSONArray("classes").getJSONObject(0);
        assertEquals("Outer", outer.getString("name"));
        // Trim tolerates whitespace around the signature text.
        assertEquals("void a()", outer.getJSONArray("functions").getJSONObject(0).getString("signature").trim());
        assertEquals("Inner", outer.getJSONArray("innerClasses").getJSONObject(0).getString("name"));
        assertEquals(List.of(bad.toString()), output.getJSONArray("failed_files").toList());
        JSONObject stats = output.getJSONObject("stats");
        // Outer and Inner give two classes; a and b give two functions.
        assertEquals(classesBefore + 2, stats.getInt("totalClasses"));
        assertEquals(functionsBefore + 2, stats.getInt("totalFunctions"));
        // Unlike the other counters, this one is checked as an absolute zero.
        assertEquals(0, stats.getInt("totalStatements"));
        // The output echoes the bucket's files map and dirs array unchanged.
        assertEquals(files.toMap(), output.getJSONObject("files").toMap());
        assertEquals(dirs.toList(), output.getJSONArray("dirs").toList());
    }

    @Test
    void typeAndParentClasses() {
        List<ClassInfo> infos = classes("class A extends B implements C, D {}"
                + " abstract class E {} interface F extends G {} abstract interface H {}");
        // An abstract modifier shows in the type of a class but not in that of an interface.
        assertEquals(List.of("class", "abstract class", "interface", "interface"),
                infos.stream().map(info -> info.type).toList());
        // Extended and implemented types share one list, extends first, in source order.
        assertEquals(List.of("B", "C", "D"), infos.get(0).parentClasses.stream().map(Object::toString).toList());
    }

    @Test
    void nestedClassesCountedOnceAndNested() {
        int before = Analyzer.totalClasses;
        List<ClassInfo> infos = classes("class A { class B { class C {} } }");
        // All three classes count toward the total, yet only top-level A is returned; B and C are
        // reachable only through innerClasses.
        assertEquals(before + 3, Analyzer.totalClasses);
        assertEquals(1, infos.size());
        ClassInfo b = infos.get(0).innerClasses.get(0);
        assertEquals("C", b.innerClasses.get(0).name);
        JSONObject json = Analyzer.createJSON(infos.get(0));
        // createJSON nests inner classes recursively, here two levels deep.
        assertEquals("C", json.getJSONArray("innerClasses").getJSONObject(0)
                .getJSONArray("innerClasses").getJSONObject(0).getString("name"));
    }

    @Test
    void bucketWithoutFilesThrowsAndWritesNothing() throws Exception {
        Path bucket = Files.writeString(dir.resolve("bucket.json"), "{\"dirs\": []}");
        Path out = dir.resolve("out.json");
        // A bucket without a "files" key makes main throw a JSONException; the short -o flag is
        // used here in place of --output.
        assertThrows(JSONException.class,
                () -> Analyzer.main(new String[] { "-i", bucket.toString(), "-o", out.toString() }));
        // After that failure the test expects no output file at all.
        assertFalse(Files.exists(out));
    }
}
