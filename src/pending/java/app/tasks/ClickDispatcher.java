/*
 * Click listener that sends a click to an action on target. kind picks both the action and the
 * type that target is cast to, so a target of the wrong type throws ClassCastException only when
 * the view is clicked. The actions include dismissing an update dialog, invoking a task, clearing
 * a text field and toggling whether a password field is masked. Any kind without its own case runs
 * target as an ActionCallback.
 */
package app.tasks;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity;
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment;

import java.util.concurrent.atomic.AtomicLong;

import v2.AlphaHolderImpl;
import v2.PasswordFieldController;
import v2.TextInputController;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.target;
        switch (kind) {
            case 0:
                AppUpdateDialogFragment appUpdateDialogFragment = (AppUpdateDialogFragment)obj;
                // dismissAllowingStateLoss does not throw when the host's state has already been
                // saved, which a plain dismiss would.
                appUpdateDialogFragment.dismissAllowingStateLoss();
                break;
            case 1:
                MaterialDatePicker materialDatePicker = (MaterialDatePicker)obj;
                materialDatePicker.r();
                throw null;
            case 2:
                AtomicLong atomicLong = GlobalVoiceInputActivity.nextFlowId;
                ((CallbackTask)obj).invoke();
                break;
            case 3:
                TextInputController textInputController = (TextInputController)obj;
                // A controller without an EditText does nothing. getText can return null, so
                // clearing is skipped in that case, but refreshState still runs.
                if (textInputController.editText != null) {
                    Editable eText = ((TextInputController)obj).editText.getText();
                    if (eText != null) {
                        eText.clear();
                    }
                    textInputController.refreshState();
                }
                break;
            case 4:
                AlphaHolderImpl alphaHolderImpl = (AlphaHolderImpl)obj;
                alphaHolderImpl.handleClick();
                break;
            case 5:
                PasswordFieldController passwordFieldController = (PasswordFieldController)obj;
                if (passwordFieldController.editText != null) {
                    // The cursor position is saved before the transformation is swapped and is put
                    // back afterwards when it is not negative.
                    int iSelectionEnd = passwordFieldController.editText.getSelectionEnd();
                    // If a password transformation is present, the text is masked, so removing it
                    // shows the text; otherwise masking is applied.
                    if (passwordFieldController.editText != null && passwordFieldController.editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        passwordFieldController.editText.setTransformationMethod(null);
                    } else {
                        passwordFieldController.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (iSelectionEnd >= 0) {
                        passwordFieldController.editText.setSelection(iSelectionEnd);
                    }
                    passwordFieldController.refreshState();
                }
                break;
            // Any kind above 5, or any negative kind, treats target as an ActionCallback.
            default:
                callbacks.ActionCallback actionCallback = (callbacks.ActionCallback)obj;
                actionCallback.execute();
        }
    }
}
