/*
 * Holds what processClass extracted from one class or interface, for createJSON to serialize.
 * Through innerClasses, instances form a tree that matches the type nesting in the source file.
 */
package analyzer;

import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.utils.Pair;

import java.util.ArrayList;
import java.util.List;

class ClassInfo {
    public String name, type;
    public int startLine, endLine;
    public String code;
    /**
     * Pairs of (declaration signature, full printed method text), in declaration order.
     */
    public ArrayList<Pair<String, String>> functions;
    public List<ConstructorDeclaration> constructors;
    public List<FieldDeclaration> properties;
    public List<ClassOrInterfaceType> parentClasses;
    public List<ClassInfo> innerClasses;

    /**
     * Stores every argument as given; the lists are kept by reference, not copied.
     */
    ClassInfo(String name, String type, int startLine, int endLine, String code,
            ArrayList<Pair<String, String>> functions, List<ConstructorDeclaration> constructors,
            List<FieldDeclaration> properties,
            List<ClassOrInterfaceType> parentClasses, List<ClassInfo> innerClasses) {
        this.name = name;
        this.type = type;
        this.startLine = startLine;
        this.endLine = endLine;
        this.code = code;
        this.functions = functions;
        this.constructors = constructors;
        this.properties = properties;
        this.parentClasses = parentClasses;
        this.innerClasses = innerClasses;
    }
}
