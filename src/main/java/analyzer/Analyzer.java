/*
 * Reads a JSON manifest named by the -i option. Its "files" object maps source paths to status
 * letters, and its "dirs" array is passed through untouched. Each file whose status is not
 * unchanged or deleted is parsed with JavaParser, and its top-level types become ClassInfo trees
 * through processClasses and processClass, then JSON through createJSON. The static counters are
 * shared by every file in the run, so their values cover the whole manifest. Per-file failures are
 * collected rather than stopping the run, and everything is written as one JSON object to the -o
 * path.
 */
package analyzer;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.utils.Pair;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Analyzer {
    /**
     * Running totals for the whole run, reported under "stats"; they are only ever incremented,
     * never reset between files.
     */
    static int totalClasses = 0;
    static int totalFunctions = 0;
    static int totalStatements = 0;

    public static void main(String[] args) throws IOException {
        Options options = new Options();
        options.addOption("i", "input", true, "Bucket Path");
        options.addOption("o", "output", true, "Analyzed Destination");

        CommandLineParser parser = new DefaultParser();
        String bucketPath, analyzedDestination;
        try {
            // An option left off the command line yields null from getOptionValue rather than a
            // ParseException.
            CommandLine cmd = parser.parse(options, args);
            bucketPath = cmd.getOptionValue("i");
            analyzedDestination = cmd.getOptionValue("o");
            System.out.println("File path: " + bucketPath);
            System.out.println("Destination: " + analyzedDestination);
        } catch (ParseException e) {
            System.err.println("Error parsing command-line arguments: " + e.getMessage());
            return;
        }

        // The manifest is decoded with the platform default charset, since no charset is passed to
        // the String constructor.
        String content = new String(Files.readAllBytes(Paths.get(bucketPath)));
        JSONObject obj = new JSONObject(content);
        JSONObject files = obj.getJSONObject("files");
        JSONArray dirs = obj.getJSONArray("dirs");
        JSONObject result = new JSONObject();
        JSONArray failedFiles = new JSONArray();

        // getNames returns null for an empty object, which is why the loop is guarded; e.g.
        // {"files":{}} produces an empty result.
        String[] filesList = JSONObject.getNames(files);
        if (filesList != null) {
            for (String filePath : filesList) {
                String status = files.getString(filePath);
                // Any other letter, including ones GitFileInfo does not list, is analyzed; e.g.
                // with {"A.java":"M","B.java":"N","C.java":"D"} only A.java is read.
                if (status.equals(GitFileInfo.unchanged) || status.equals(GitFileInfo.deleted))
                    continue;
                // A failure affects only its own file: the stack trace is printed, the path goes
                // into failed_files, and the loop moves on, so one unparsable file does not lose
                // the others' results.
                try {
                    result.put(filePath, analyzeFile(filePath));
                } catch (Exception e) {
                    e.printStackTrace();
                    failedFiles.put(filePath);
                }
            }
        }

        JSONObject stats = new JSONObject();
        stats.put("totalClasses", totalClasses);
        stats.put("totalFunctions", totalFunctions);
        stats.put("totalStatements", totalStatements);

        JSONObject output = new JSONObject();
        output.put("result", result);
        // The input map is written back as read, so skipped and failed paths still appear here
        // with their status letters.
        output.put("files", files);
        output.put("failed_files", failedFiles);
        output.put("stats", stats);
        output.put("dirs", dirs);

        try (FileWriter fileWriter = new FileWriter(analyzedDestination)) {
            // The output is pretty-printed with an indent of 4 spaces. A write failure is
            // printed and ends the run with exit status 1.
            fileWriter.write(output.toString(4));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns {"classes": [...], "funcs": [...], "statements": [...]} with one classes entry per
     * top-level type in source order. Parse errors thrown by StaticJavaParser propagate to main,
     * which records the path as failed.
     */
    private static JSONObject analyzeFile(String filePath) throws IOException {
        ArrayList<ClassInfo> classesInfo = null;
        try {
            String code = new String(Files.readAllBytes(Paths.get(filePath)));
            CompilationUnit compilationUnit = StaticJavaParser.parse(code);
            classesInfo = processClasses(compilationUnit);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject fileResult = new JSONObject();
        JSONArray classesResult = new JSONArray();
        JSONArray functionsResult = new JSONArray();
        JSONArray statementsResult = new JSONArray();

        for (ClassInfo clsInfo : classesInfo)
            classesResult.put(createJSON(clsInfo));

        fileResult.put("classes", classesResult);
        fileResult.put("funcs", functionsResult);
        fileResult.put("statements", statementsResult);
        return fileResult;
    }

    /**
     * findAll walks the whole tree, so it also returns nested declarations. Only non-nested ones
     * are kept, because processClass reaches the nested ones through their parent's members. For
     * class A { class B {} }, findAll yields A and B, B is dropped here, and A's ClassInfo lists B
     * in innerClasses.
     */
    public static ArrayList<ClassInfo> processClasses(CompilationUnit compilationUnit) {
        ArrayList<ClassInfo> classInfoList = new ArrayList<>();
        List<ClassOrInterfaceDeclaration> classes = compilationUnit
                .findAll(ClassOrInterfaceDeclaration.class);

        for (ClassOrInterfaceDeclaration cls : classes)
            // Avoid inner class, otherwise it will be processed twice
            if (!cls.isNestedType())
                classInfoList.add(processClass(cls));

        return classInfoList;
    }

    /**
     * Builds the ClassInfo for one declaration and, recursively, for the class or interface
     * declarations among its direct members, so totalClasses rises once per type at any depth.
     */
    public static ClassInfo processClass(ClassOrInterfaceDeclaration cls) {
        totalClasses++;
        // Misc info
        String name = cls.getNameAsString();
        // Line numbers fall back to 0 when the node carries no source position.
        int startLineNumber = 0;
        if (cls.getBegin().isPresent())
            startLineNumber = cls.getBegin().get().line;
        int endLineNumber = 0;
        if (cls.getEnd().isPresent())
            endLineNumber = cls.getEnd().get().line;
        // The text is printed by JavaParser from the tree, not copied from the file, so its layout
        // may differ from the source.
        String code = cls.toString();
        // interface is tested first, so an interface declared abstract stays "interface".
        String type = cls.isInterface() ? "interface" : cls.isAbstract() ? "abstract class" : "class";

        // Members
        List<FieldDeclaration> properties = cls.getFields();
        List<ConstructorDeclaration> constructors = cls.getConstructors();
        List<MethodDeclaration> methods = cls.getMethods();
        // Extended types come first, then implemented ones; for an interface the extends list
        // holds its super-interfaces.
        List<ClassOrInterfaceType> parentClasses = new ArrayList<>(cls.getExtendedTypes());
        parentClasses.addAll(cls.getImplementedTypes());
        ArrayList<Pair<String, String>> methodsSignaturePair = new ArrayList<Pair<String, String>>();
        // Only methods declared directly in this type are counted. Constructors are kept
        // separately and do not raise totalFunctions. Each pair holds the declaration, e.g.
        // "public int size()", and the full printed method.
        for (MethodDeclaration method : methods) {
            String signature = method.getDeclarationAsString();
            String methodCode = method.toString();
            methodsSignaturePair.add(new Pair<>(signature, methodCode));
            totalFunctions++;
        }

        // Process nested classes
        List<ClassOrInterfaceDeclaration> innerClassesList = cls.getMembers().stream().filter(BodyDeclaration::isClassOrInterfaceDeclaration)
                .map(member -> (ClassOrInterfaceDeclaration) member).toList();
        // Enums and annotation types among the members are not class or interface declarations, so
        // they are not descended into.
        List<ClassInfo> innerClasses = new ArrayList<>();
        for (ClassOrInterfaceDeclaration innerClass : innerClassesList)
            innerClasses.add(processClass(innerClass));

        return new ClassInfo(name, type, startLineNumber, endLineNumber, code, methodsSignaturePair, constructors, properties, parentClasses,
                innerClasses);
    }

    /**
     * Mirrors ClassInfo field by field and recurses into innerClasses, so the JSON nesting matches
     * the source nesting. Fields, constructors and parent types are stored as printed text. A
     * declaration like "int a, b;" is one FieldDeclaration and therefore one properties entry.
     */
    public static JSONObject createJSON(ClassInfo clsInfo) {
        JSONObject classResult = new JSONObject();
        classResult.put("name", clsInfo.name);
        classResult.put("type", clsInfo.type);
        classResult.put("startLine", clsInfo.startLine);
        classResult.put("endLine", clsInfo.endLine);
        classResult.put("code", clsInfo.code);

        JSONArray functionsArray = new JSONArray();
        for (Pair<String, String> function : clsInfo.functions) {
            JSONObject functionJson = new JSONObject();
            functionJson.put("signature", function.a);
            functionJson.put("text", function.b);
            functionsArray.put(functionJson);
        }
        classResult.put("functions", functionsArray);

        JSONArray properties = new JSONArray();
        for (FieldDeclaration property : clsInfo.properties)
            properties.put(property.toString());
        classResult.put("properties", properties);

        JSONArray constructors = new JSONArray();
        for (ConstructorDeclaration constructor : clsInfo.constructors)
            constructors.put(constructor.toString());
        classResult.put("constructors", constructors);

        JSONArray parentClasses = new JSONArray();
        for (ClassOrInterfaceType parentClass : clsInfo.parentClasses)
            parentClasses.put(parentClass.toString());
        classResult.put("parentClasses", parentClasses);

        JSONArray innerClasses = new JSONArray();
        for (ClassInfo innerClass : clsInfo.innerClasses)
            innerClasses.put(createJSON(innerClass));
        classResult.put("innerClasses", innerClasses);

        return classResult;
    }
}
