// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.formula;

/** A formula over a row model. */
public class ExpressionParameter {
    private final BOSExpression expression;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = new BOSExpression(expression);
    }

    public BOSExpression getBOSExpression() {
        return expression;
    }
}
