// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

/** A parsed formula: the variables it reads. */
public class BOSExpression {
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public Set<String> getVars() {
        return FormulaEngine.getVars(expression);
    }
}
