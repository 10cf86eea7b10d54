/*
 * Turns a dialog builder's settings into a platform Dialog in one pass: text views and buttons are
 * filled or hidden through setText and setButton, and list rows come from addItems. Input is
 * either one field or, when inputCallbacks is set, a pair of password fields. The shared
 * updatePositive check runs from the text watcher and the check-box listener, so the right
 * button's enabled state follows every edit. The Dialog is created only after all views are wired,
 * and its cancel rules and lifecycle listeners come straight from the builder.
 */
package com.alvoza.midialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the platform Dialog of a LenovoDialog from its builder: title, content, prompt, input
 * field(s), check box, list and the three buttons (left negative, middle neutral, right positive).
 */
public class LenovoDialogInit {

    /**
     * Builds a new Dialog on every call and never shows it, so the caller must. Builder fields are
     * only read here.
     */
    public static Dialog init(final LenovoDialog lenovoDialog) {
        final LenovoDialog.Builder b = lenovoDialog.getBuilder();
        final Context context = b.getContext();
        final View root = LayoutInflater.from(context).inflate(R.layout.layout_lenovo_dialog, null);
        // -1 keeps the background the layout already has.
        if (b.bg != -1) {
            root.setBackgroundResource(b.bg);
        }

        setText(root.findViewById(R.id.txt_dialog_title), b.title, b.titleTextColor, b.titleTextSize, b.titleGravity);
        setText(root.findViewById(R.id.txt_dialog_content), b.content, b.contentTextColor, b.contentTextSize, b.contentGravity);
        // The prompt falls back to userName; with both null, setText hides the prompt.
        setText(root.findViewById(R.id.txt_dialog_prompt), b.prompt != null ? b.prompt : b.userName,
                b.promptTextColor, b.promptTextSize, b.promptGravity);

        // One input field (inputCallback), or a password with its confirmation (inputCallbacks).
        final boolean single = b.inputable && b.inputCallbacks == null;
        final EditText input = root.findViewById(R.id.et_dialog_input);
        input.setVisibility(single ? View.VISIBLE : View.GONE);
        if (single) {
            // PASSWORD masks input and overrides editInputType, which is used unchanged otherwise.
            input.setInputType(b.inputType == DialogInputType.PASSWORD
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : b.editInputType);
            input.setHint(b.hint);
            input.setHintTextColor(b.hintTextColor);
            input.setTextColor(b.inputTextColor);
            // Builder sizes are in pixels, since every setTextSize here uses COMPLEX_UNIT_PX.
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.inputTextSize);
            input.setGravity(b.inputGravity.getGravityInt());
            // A max length of 0 or below leaves the field unlimited.
            if (b.inputMaxLength > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(b.inputMaxLength)});
            }
            if (b.input != null) {
                input.setText(b.input);
                // A file is renamed with its name selected up to the extension.
                int dot = input.getText().toString().lastIndexOf('.');
                // For "photo.jpg" the dot is at 5, so "photo" is selected; ".profile" (dot at 0),
                // a name without a dot, or a folder puts the cursor at the end.
                if (!b.isDir && dot > 0) {
                    input.setSelection(0, dot);
                } else {
                    input.setSelection(input.length());
                }
            }
        }
        // The pair is shown whenever inputCallbacks is set, regardless of inputable.
        root.findViewById(R.id.layout_input).setVisibility(b.inputCallbacks != null ? View.VISIBLE : View.GONE);
        final EditText pwdOne = root.findViewById(R.id.edit_input_one);
        final EditText pwdTwo = root.findViewById(R.id.edit_input_two);

        // checkEnable only requires the box to be ticked; showConfirmCheckBox also shows it.
        final boolean needCheck = b.checkEnable || b.showConfirmCheckBox;
        final CheckBox checkBox = root.findViewById(R.id.cb_select);
        root.findViewById(R.id.layout_check).setVisibility(b.showCheckBox || b.showConfirmCheckBox ? View.VISIBLE : View.GONE);
        if (b.checkboxText != null) {
            ((TextView) root.findViewById(R.id.tv_cb)).setText(b.checkboxText);
        }
        // Tapping the label toggles the box, which fires the checked listener below just like a
        // direct tap.
        root.findViewById(R.id.tv_cb).setOnClickListener(v -> checkBox.toggle());

        final Button left = root.findViewById(R.id.btn_dialog_left);
        final Button mid = root.findViewById(R.id.btn_dialog_mid);
        final Button right = root.findViewById(R.id.btn_dialog_right);
        setButton(left, b.negativeText, b.negativeTextColor, b.negativeTextSize);
        left.setBackgroundResource(b.negativeBgDrawable);
        // Confirm mode hides the middle button whatever neutralText holds.
        setButton(mid, b.confirmMode ? null : b.neutralText, b.neutralTextColor, b.neutralTextSize);
        setButton(right, b.positiveText, b.positiveTextColor, b.positiveTextSize);
        // Only the button row is hidden; the click listeners below are still attached.
        if (b.hideButton) {
            root.findViewById(R.id.layout_button).setVisibility(View.GONE);
        }

        // The positive button is usable only once the required check and input are given.
        final Runnable updatePositive = () -> {
            // Each clause passes when its feature is off. A single empty field without
            // inputAllowEmpty gives false; the pair "abc"/"abc" gives true, "abc"/"ab" false, and
            // empty/empty false.
            boolean enable = (!needCheck || checkBox.isChecked())
                    && (!single || b.inputAllowEmpty || input.length() > 0)
                    && (b.inputCallbacks == null || (pwdOne.length() > 0
                    && pwdOne.getText().toString().equals(pwdTwo.getText().toString())));
            right.setEnabled(enable);
            right.setAlpha(enable ? 1f : 0.5f);
        };
        // One watcher serves all three fields, so any edit rechecks the positive button.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePositive.run();
                // With alwaysCallInputCallback, the single field reports every edit, not only the
                // positive tap; the password pair never reports here.
                if (single && b.alwaysCallInputCallback && b.inputCallback != null) {
                    b.inputCallback.onInput(lenovoDialog, input.getText());
                }
            }
        };
        input.addTextChangedListener(watcher);
        pwdOne.addTextChangedListener(watcher);
        pwdTwo.addTextChangedListener(watcher);
        // The builder's callback runs before the positive button is rechecked.
        checkBox.setOnCheckedChangeListener((v, isChecked) -> {
            if (b.checkBoxCallback != null) {
                b.checkBoxCallback.onCheckBoxChange(lenovoDialog, isChecked);
            }
            updatePositive.run();
        });
        // Watchers fire only on later edits, and the preset text was set before they were added,
        // so this call sets the starting state.
        updatePositive.run();

        // A button without a callback just closes the dialog; a callback closes it itself.
        left.setOnClickListener(v -> onButton(lenovoDialog, b.onNegativeCallback, DialogAction.NEGATIVE));
        mid.setOnClickListener(v -> onButton(lenovoDialog, b.onNeutralCallback, DialogAction.NEUTRAL));
        right.setOnClickListener(v -> {
            // Only userName and the first field are passed; the enable rule already made the
            // second field equal.
            if (b.inputCallbacks != null) {
                b.inputCallbacks.onInput(lenovoDialog, b.userName, pwdOne.getText());
            } else if (single && b.inputCallback != null) {
                b.inputCallback.onInput(lenovoDialog, input.getText());
                // Without a positive callback the dialog stays open after the input callback
                // returns.
                if (b.onPositiveCallback == null) return;
            }
            onButton(lenovoDialog, b.onPositiveCallback, DialogAction.POSITIVE);
        });

        addItems(lenovoDialog, root.findViewById(R.id.layout_list));

        Dialog dialog = new Dialog(context, R.style.LenovoDialogTheme);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // 38 dp of side padding on a full-width window leaves a margin on each side; at
            // density 3 that is 114 px.
            window.getDecorView().setPadding(Utils.dip2Px(context, 38), 0, Utils.dip2Px(context, 38), 0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(b.cancelable);
        dialog.setCanceledOnTouchOutside(b.touchCancelable);
        dialog.setOnShowListener(b.showListener);
        dialog.setOnDismissListener(b.dismissListener);
        dialog.setOnCancelListener(b.cancelListener);
        dialog.setOnKeyListener(b.keyListener);
        return dialog;
    }

    /**
     * Plain items win over itemsList when both are set; with neither, count is 0 and the list is
     * hidden.
     */
    private static void addItems(final LenovoDialog lenovoDialog, LinearLayout list) {
        final LenovoDialog.Builder b = lenovoDialog.getBuilder();
        int count = b.items != null ? b.items.size() : (b.itemsList != null ? b.itemsList.size() : 0);
        list.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            final int position = i;
            final CharSequence text = b.items != null ? b.items.get(i) : b.itemsList.get(i).getTitle();
            View row = LayoutInflater.from(b.getContext()).inflate(R.layout.layout_item_dialog_list, list, false);
            TextView titleTv = row.findViewById(R.id.txt_title);
            titleTv.setText(text);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.itemTextSize);
            titleTv.setGravity(b.itemsGravity.getGravityInt());
            // Only itemsList rows carry info; plain items pass null, which setText hides.
            CharSequence info = b.items == null ? b.itemsList.get(i).getInfo() : null;
            setText(row.findViewById(R.id.txt_title_info), info, b.contentTextColor, b.itemTextSize, DialogGravity.RIGHT);
            // The marker shows only on the row whose index equals listSelectedPos; a value
            // matching no index shows none.
            row.findViewById(R.id.icon_into).setVisibility(i == b.listSelectedPos ? View.VISIBLE : View.GONE);
            // position and text are captured per row. A list callback must dismiss the dialog
            // itself; without one, a tap only dismisses.
            row.setOnClickListener(v -> {
                if (b.listCallback != null) {
                    b.listCallback.onSelection(lenovoDialog, v, position, text);
                } else {
                    lenovoDialog.dismiss();
                }
            });
            list.addView(row);
        }
    }

    private static void onButton(LenovoDialog dialog, LenovoDialog.SingleButtonCallback callback, DialogAction which) {
        if (callback != null) {
            callback.onClick(dialog, which);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Null text hides the view; non-null text never sets it visible, so the inflated visibility
     * stays.
     */
    private static void setText(TextView tv, CharSequence text, int color, float size, DialogGravity gravity) {
        if (text == null) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.setGravity(gravity.getGravityInt());
    }

    /**
     * Same null rule as setText; a ColorStateList lets the text colour follow view state such as
     * the right button's enabled flag.
     */
    private static void setButton(Button button, CharSequence text, ColorStateList color, float size) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
