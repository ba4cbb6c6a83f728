// Stand-in for the platform's formula engine: attributes, connections and name spaces of one
// calculation, and formulas evaluated with JEXL ($name and plain names resolve through the name spaces).
package com.fr.script;

import com.fr.stable.FormulaProvider;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.NameSpace;
import com.fr.stable.script.Node;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates formula text with JEXL in this stub, unlike the platform's Calculator, which parses
 * its own formula language; both $name and plain names resolve through the pushed name spaces,
 * newest first, a blank formula gives null, and any assignment inside a formula throws.
 */
public class Calculator {

    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).cache(256).create();

    private final Map<Object, Object> attributes = new HashMap<Object, Object>();
    private final Map<String, Connection> connections = new HashMap<String, Connection>();
    private final List<NameSpace> nameSpaces = new ArrayList<NameSpace>();

    private final JexlContext context = new JexlContext() {
        public Object get(String name) {
            return resolveVariable(name.startsWith("$") ? name.substring(1) : name);
        }

        public void set(String name, Object value) {
            throw new UnsupportedOperationException("Formulas can not assign " + name);
        }

        public boolean has(String name) {
            return get(name) != null;
        }
    };

    public static Calculator createCalculator() {
        return new Calculator();
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public void removeAttribute(Object key) {
        attributes.remove(key);
    }

    public void putConnection(String name, Connection connection) {
        connections.put(name, connection);
    }

    public Connection getConnection(String name) {
        return connections.get(name);
    }

    public void removeConnection(String name) {
        connections.remove(name);
    }

    public void pushNameSpace(NameSpace nameSpace) {
        nameSpaces.add(nameSpace);
    }

    public void removeNameSpace(NameSpace nameSpace) {
        nameSpaces.remove(nameSpace);
    }

    /**
     * The variable's value from the name spaces, the last pushed first; null when none answers.
     */
    public Object resolveVariable(String name) {
        for (int i = nameSpaces.size() - 1; i >= 0; i--) {
            Object value = nameSpaces.get(i).getVariable(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public Object evalValue(FormulaProvider formula) throws UtilEvalError {
        return eval(formula.getPureContent());
    }

    public Object evalValue(Node node) throws UtilEvalError {
        return eval(node.getText());
    }

    private Object eval(String expression) throws UtilEvalError {
        // an empty formula has no value
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            return ENGINE.createExpression(expression).evaluate(context);
        } catch (JexlException e) {
            throw new UtilEvalError(e.getMessage(), e);
        }
    }
}
