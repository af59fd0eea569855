/*
 * An EditText subclass offering only the constructor that takes a Context.
 */
package widget;

import android.content.Context;
import android.widget.EditText;

public class BaseEditText extends EditText
{
    public BaseEditText(Context context)
    {
        super(context);
    }
}
