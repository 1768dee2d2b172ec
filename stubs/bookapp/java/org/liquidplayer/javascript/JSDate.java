// Stand-in for LiquidCore's JSDate (org.liquidplayer.javascript): a JavaScript Date. Runs on Mozilla
// Rhino (see JSContext).
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JSDate extends JSObject {
    public JSDate(final JSContext ctx, final Long milliseconds) {
        context = ctx;
        rhinoValue = ctx.rhinoRun(new JSContext.Op<Object>() {
            public Object run(Context cx) {
                return cx.newObject(ctx.scope, "Date", new Object[]{(double) milliseconds});
            }
        });
        ctx.associate((Scriptable) rhinoValue, this);
    }
}
