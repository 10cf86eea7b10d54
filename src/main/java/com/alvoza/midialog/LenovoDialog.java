/*
 * A fluent Builder collects text, colours, sizes, gravities, flags and callbacks for a dialog, and
 * build() hands that Builder to the LenovoDialog constructor. The constructor passes the new
 * wrapper to LenovoDialogInit.init, and the Dialog it returns becomes the dialog field. The
 * wrapper keeps a reference to the same Builder, so getBuilder and getTag read the configuration
 * that was set before building. Several setters also flip shared flags as a side effect: the hint
 * and input setters set inputable, and the neutral setters clear confirmMode. No setter shown
 * turns those flags back, so the order of calls does not undo them. The nested interfaces define
 * the callbacks that the Builder stores for list selection, checkbox changes, input and button
 * clicks.
 */
package com.alvoza.midialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.view.View;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Pairs the Builder that configured the dialog with the platform Dialog built from it. Callers get
 * instances from Builder.build or Builder.show rather than from the protected constructor.
 */
public class LenovoDialog {


    /**
     * The same Builder object the caller configured. Its fields are read directly within the
     * package, so setter calls made after build still change what this reference shows.
     */
    final Builder builder;
    /**
     * This holds whatever LenovoDialogInit.init returned. show and dismiss test it for null before
     * touching it.
     */
    protected Dialog dialog;

    /**
     * The builder field is assigned before init runs, so the object passed to init already carries
     * its configuration. Swapping these two lines would hand init a wrapper whose builder is still
     * null.
     */
    protected LenovoDialog(Builder builder) {
        this.builder = builder;
        this.dialog = LenovoDialogInit.init(this);
    }


    public final Builder getBuilder() {
        return builder;
    }

    public final Dialog getDialog() {
        return dialog;
    }


    /**
     * This only calls Dialog.show when the dialog exists and is not already visible, so calling it
     * twice shows the dialog once.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }

    /**
     * This mirrors show: it dismisses only a dialog that exists and is currently showing, and
     * otherwise does nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }


    /**
     * Returns the object given to Builder.tag, or null if tag was never called.
     */
    public Object getTag() {
        return builder.tag;
    }


    /**
     * A mutable configuration holder. Each setter writes one or more fields and returns this so
     * calls can be chained; the fields start from the defaults set in the constructor.
     */
    public static class Builder {

        /**
         * Every resource-based setter resolves strings, colours, dimensions and colour state lists
         * through this context.
         */
        protected final Context context;

        protected CharSequence title;
        protected CharSequence content;
        /**
         * Plain text list items, filled by the items overloads. This is a separate field from
         * itemsList, and setting one leaves the other as it was.
         */
        protected ArrayList<CharSequence> items;
        protected ArrayList<ListItemGenerator> itemsList;
        protected CharSequence neutralText;
        protected CharSequence negativeText;
        protected CharSequence positiveText;
        protected ColorStateList neutralTextColor;
        protected ColorStateList negativeTextColor;
        protected ColorStateList positiveTextColor;
        protected int widgetColor;
        protected int backgroundColor;
        protected CharSequence input;
        protected CharSequence prompt;
        protected CharSequence hint;
        protected int titleTextColor;
        protected int contentTextColor;
        protected int hintTextColor;
        protected int promptTextColor;
        protected int inputTextColor;
        protected int dividerColor;
        /**
         * This holds a drawable resource id, not a colour; negativeBgRes replaces it.
         */
        protected int negativeBgDrawable;
        protected float titleTextSize;
        protected float contentTextSize;
        protected float inputTextSize;
        protected float hintTextSize;
        protected float itemTextSize;
        protected float positiveTextSize;
        protected float neutralTextSize;
        protected float negativeTextSize;
        protected float promptTextSize;
        protected CharSequence checkboxText;
        protected boolean touchCancelable;
        protected boolean cancelable;
        protected boolean inputAllowEmpty;
        /**
         * This stays true unless the five-argument input overload passes another value.
         */
        protected boolean isDir = true;
        protected boolean hideButton = false;
        /**
         * This starts true and becomes false as soon as any neutral setter runs, including
         * neutral(null).
         */
        protected boolean confirmMode = true;
        protected boolean inputable = false;
        protected DialogInputType inputType;
        /**
         * The min and max lengths start at -1 and keep that value until changed;
         * inputMaxLength(int) is the only shown setter for either.
         */
        protected int inputMinLength;
        protected int inputMaxLength;
        protected int inputRangeErrorColor;
        protected int editInputType;
        protected CharSequence userName;
        protected InputCallback inputCallback;
        protected InputCallbacks inputCallbacks;
        protected ListCallback listCallback;
        protected CheckBoxCallback checkBoxCallback;
        protected boolean showCheckBox = false;
        protected boolean checkEnable = false;
        protected boolean showConfirmCheckBox = false;
        /**
         * This is -1 until setListPostion stores a position; no range check is made against the
         * item count.
         */
        protected int listSelectedPos = -1;
        protected boolean alwaysCallInputCallback = false;
        protected DialogInterface.OnShowListener showListener;
        protected DialogInterface.OnDismissListener dismissListener;
        protected DialogInterface.OnCancelListener cancelListener;
        protected DialogInterface.OnKeyListener keyListener;
        protected SingleButtonCallback onPositiveCallback;
        protected SingleButtonCallback onNeutralCallback;
        protected SingleButtonCallback onNegativeCallback;
        protected ContentCallback onContentCallback;
        protected DialogGravity titleGravity;
        protected DialogGravity contentGravity;
        protected DialogGravity hintGravity;
        protected DialogGravity promptGravity;
        protected DialogGravity buttonsGravity;
        protected DialogGravity itemsGravity;
        protected DialogGravity inputGravity;
        protected Object tag;
        protected RecyclerView.LayoutManager layoutManager;
        /**
         * This is -1 until setBgDrawable stores a drawable resource id.
         */
        protected int bg = -1;


        /**
         * Fills every appearance field from app resources, so a Builder needs a Context whose
         * resources define these colours, dimensions and drawables. Both cancel flags start true,
         * and every gravity starts CENTER except items and input, which start LEFT.
         */
        public Builder(@NonNull Context context) {
            this.context = context;
            touchCancelable = cancelable = true;
            titleGravity = contentGravity = hintGravity = promptGravity = buttonsGravity = DialogGravity.CENTER;
            itemsGravity = inputGravity = DialogGravity.LEFT;
            widgetColor = context.getResources().getColor(R.color.white);
            backgroundColor = context.getResources().getColor(R.color.white);
            titleTextColor = context.getResources().getColor(R.color.color_lenovo_primary_text);
            contentTextColor = context.getResources().getColor(R.color.color_mi_primary_text);
            hintTextColor = context.getResources().getColor(R.color.color_mi_edittext_hint);
            promptTextColor = context.getResources().getColor(R.color.color_lenovo_primary_text);
            inputTextColor = context.getResources().getColor(R.color.color_lenovo_primary_text);
            dividerColor = context.getResources().getColor(R.color.color_mi_list_divider);

            // Button text colours are ColorStateLists rather than single ints, so the text colour
            // can follow button states declared in the selector resources.
            positiveTextColor = context.getResources().getColorStateList(R.color.selector_button_text_white);
            negativeTextColor = context.getResources().getColorStateList(R.color.selector_blue_to_white);
            neutralTextColor = context.getResources().getColorStateList(R.color.selector_button_text_white);
            negativeBgDrawable = R.drawable.selector_bg_lenovo_dialog_button_left_orange;
            // Resources.getDimension returns pixels already scaled for the device, so all size
            // fields hold pixel values.
            titleTextSize = context.getResources().getDimension(R.dimen.text_size_16);
            contentTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            inputTextSize = context.getResources().getDimension(R.dimen.text_size_12);
            hintTextSize = context.getResources().getDimension(R.dimen.text_size_12);
            itemTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            positiveTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            neutralTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            negativeTextSize = context.getResources().getDimension(R.dimen.text_size_14);
            promptTextSize = context.getResources().getDimension(R.dimen.text_size_12);
            inputType = DialogInputType.NORMAL;
            inputMinLength = -1;
            inputMaxLength = -1;
            inputRangeErrorColor = Color.TRANSPARENT;
            // This raw value 1 stays in place unless editInputType(int) replaces it.
            editInputType = 1;
        }


        public final Context getContext() {
            return context;
        }


        /* TITLE */

        public Builder title(@StringRes int titleRes) {
            // getText keeps any styling spans in the string resource, unlike getString.
            title(context.getText(titleRes));
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleGravity(DialogGravity gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder titleColor(@ColorInt int color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder titleColorRes(@ColorRes int colorRes) {
            titleColor(context.getResources().getColor(colorRes));
            return this;
        }

        /**
         * The pixel int is widened to float. contentTextSize, in contrast, takes a dimension
         * resource id.
         */
        public Builder titleTextSize(int pix) {
            this.titleTextSize = pix;
            return this;
        }


        /* CONTENT */
        public Builder content(@StringRes int contentRes) {
            return content(contentRes, false);
        }

         /**
          * This stores the drawable resource id over the -1 default.
          */
         public Builder setBgDrawable(@DrawableRes int drawable) {
            this.bg=drawable;
            return this;
        }

        /**
         * In HTML mode, toString drops any spans from the resource, and each "\n" becomes "<br/>"
         * before parsing, because HTML collapses newlines. For example, "Line1\nLine2" renders on
         * two lines. Without the replacement it would render as "Line1 Line2".
         */
        public Builder content(@StringRes int contentRes, boolean html) {
            if (html){
                content(Html.fromHtml(context.getText(contentRes).toString().replace("\n","<br/>")));
            }else {
                content(context.getText(contentRes));
            }
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * The resource is formatted first and then parsed as HTML, so markup inside args is also
         * interpreted. A call with only a resource id binds to content(int) rather than this
         * varargs form, and content(res, true) binds to content(int, boolean), so neither of those
         * calls is formatted here.
         */
        public Builder content(int res, Object... args) {
            content(Html.fromHtml(String.format(context.getString(res), args).replace("\n","<br/>")));
            return this;
        }


        /**
         * Unlike titleColor, this takes a colour resource id and resolves it immediately; no
         * ColorInt overload exists for content.
         */
        public Builder contentColor(@ColorRes int color) {
            this.contentTextColor = context.getResources().getColor(color);
            return this;
        }

        /**
         * The argument is a dimension resource id, not a pixel count, even though the parameter is
         * named pix.
         */
        public Builder contentTextSize(@DimenRes int pix) {
            this.contentTextSize = context.getResources().getDimension(pix);
            return this;
        }

        public Builder contentGravity(DialogGravity gravity) {
            this.contentGravity = gravity;
            return this;
        }


        /* INPUT */
        public Builder hint(@StringRes int hintRes) {
            hint(context.getText(hintRes));
            return this;
        }

        /**
         * Every hint setter also sets inputable, so setting only a hint is enough to request an
         * input field.
         */
        public Builder hint(CharSequence hint) {
            this.inputable = true;
            this.hint = hint;
            return this;
        }

        public Builder hintGravity(DialogGravity gravity) {
            this.inputable = true;
            this.hintGravity = gravity;
            return this;
        }

        public Builder hintTextSize(int pix) {
            this.inputable = true;
            this.hintTextSize = pix;
            return this;
        }


        /**
         * Unlike the hint setters, this does not set inputable.
         */
        public Builder inputMaxLength(int inputMaxLength) {
            this.inputMaxLength = inputMaxLength;
            return this;
        }


        public Builder hintColor(@ColorInt int color) {
            this.inputable = true;
            this.hintTextColor = color;
            return this;
        }

        public Builder hintColorRes(@ColorRes int colorRes) {
            hintColor(context.getResources().getColor(colorRes));
            return this;
        }


        public Builder prompt(@StringRes int promptRes) {
            prompt(context.getText(promptRes));
            return this;
        }

        /**
         * The prompt setters leave inputable unchanged.
         */
        public Builder prompt(CharSequence prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder promptGravity(DialogGravity gravity) {
            this.promptGravity = gravity;
            return this;
        }

        public Builder promptColor(@ColorInt int color) {
            this.promptTextColor = color;
            return this;
        }

        public Builder promptTextSize(int pix) {
            this.promptTextSize = pix;
            return this;
        }

        public Builder promptColorRes(@ColorRes int colorRes) {
            promptColor(context.getResources().getColor(colorRes));
            return this;
        }


        /* BUTTONS */


        public Builder positive(@StringRes int positiveRes) {
            positive(context.getText(positiveRes));
            return this;
        }

        public Builder positive(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder positiveTextSize(int pix) {
            this.positiveTextSize = pix;
            return this;
        }

        /**
         * The colour resource should be a selector or a plain colour; getColorStateList wraps a
         * plain colour into a single-state list.
         */
        public Builder positiveColorRes(@ColorRes int colorRes) {
            this.positiveTextColor = context.getResources().getColorStateList(colorRes);
            return this;
        }

        public Builder negative(@StringRes int negativeRes) {
            negative(context.getText(negativeRes));
            return this;
        }

        public Builder negative(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder negativeTextSize(int pix) {
            this.negativeTextSize = pix;
            return this;
        }

        public Builder negativeColorRes(@ColorRes int colorRes) {
            this.negativeTextColor = context.getResources().getColorStateList(colorRes);
            return this;
        }

        public Builder negativeBgRes(@DrawableRes int resId){
            this.negativeBgDrawable=resId;
            return this;
        }

        public Builder neutral(@StringRes int neutralRes) {
            neutral(context.getText(neutralRes));
            return this;
        }

        /**
         * This clears confirmMode even when neutralText is null. Once cleared, no setter here
         * restores it.
         */
        public Builder neutral(CharSequence neutralText) {
            this.confirmMode = false;
            this.neutralText = neutralText;
            return this;
        }

        /**
         * Three separate flags: checkBox sets showCheckBox, enableCheck sets checkEnable and
         * confirmCheckBox sets showConfirmCheckBox. None of them implies another.
         */
        public Builder checkBox(boolean enable) {
            this.showCheckBox = enable;
            return this;
        }

        public Builder enableCheck(boolean enable) {
            this.checkEnable = enable;
            return this;
        }
        public Builder setCheckBoxContent(@StringRes int contentRes) {
            setCheckBoxContent(context.getText(contentRes));
            return this;
        }

        public Builder setCheckBoxContent(CharSequence content) {
            this.checkboxText=content;
            return this;
        }

        public Builder confirmCheckBox(boolean enable){
            this.showConfirmCheckBox=enable;
            return this;
        }

        public Builder neutralTextSize(int pix) {
            this.confirmMode = false;
            this.neutralTextSize = pix;
            return this;
        }

        public Builder neutralColorRes(@ColorRes int colorRes) {
            this.confirmMode = false;
            this.neutralTextColor = context.getResources().getColorStateList(colorRes);
            return this;
        }

        public Builder buttonGravity(DialogGravity gravity) {
            this.buttonsGravity = gravity;
            return this;
        }


        /**
         * Each element is turned into text with toString, so [1, 2] becomes the items "1" and "2",
         * and a null element throws. An empty collection still replaces items with an empty list.
         * The else-if test always holds when the first test fails, because a size cannot be
         * negative.
         */
        public Builder items(Collection collection) {
            if (collection.size() > 0) {
                CharSequence[] items = new CharSequence[collection.size()];
                int i = 0;
                for (Object w : collection) items[i++] = w.toString();
                items(items);
            } else if (collection.size() == 0) {
                this.items = new ArrayList<>();
            }
            return this;
        }

        /**
         * getTextArray keeps styled spans and passes the array to the varargs overload.
         */
        public Builder items(@ArrayRes int itemsRes) {
            items(context.getResources().getTextArray(itemsRes));
            return this;
        }

        /**
         * This replaces any earlier list rather than appending to it. A null array makes
         * Collections.addAll throw.
         */
        public Builder items(CharSequence... items) {
            this.items = new ArrayList<>();
            Collections.addAll(this.items, items);
            return this;
        }



        /**
         * The entries are copied into a new list, so later adds or removes on the caller's list do
         * not reach the Builder; the entries themselves are shared.
         */
        public Builder itemsCuston(ArrayList<ListItemGenerator> itemsList) {
            this.itemsList=new ArrayList<>();
            this.itemsList.addAll(itemsList);
            return this;
        }

        public Builder itemsTextSize(int pix) {
            this.itemTextSize = pix;
            return this;
        }

        public Builder itemsGravity(DialogGravity gravity) {
            this.itemsGravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTouchCancelable(boolean cancelable) {
            this.touchCancelable = cancelable;
            return this;
        }

        /**
         * The position is stored as given, and -1 remains the unselected default.
         */
        public Builder setListPostion(int position){
            this.listSelectedPos=position;
            return this;
        }


        /**
         * The callback receives the clicked row's view and position, together with its text.
         */
        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder checkCallback(CheckBoxCallback callback) {
            this.checkBoxCallback = callback;
            return this;
        }

        public Builder showListener(DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder keyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }


        /**
         * This only sets the flag; no callback, hint or prefill is recorded.
         */
        public Builder input() {
            this.inputable = true;
            return this;
        }

        public Builder inputGravity(DialogGravity gravity) {
            this.inputGravity = gravity;
            return this;
        }

        /**
         * This records the hint, prefill text, empty-input rule and callback together. It leaves
         * isDir at its current value.
         */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputable = true;
            this.inputCallback = callback;
            this.hint = hint;
            this.input = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            return this;
        }

        public Builder input(final CharSequence hint,
                             final CharSequence prefill,
                             final boolean allowEmptyInput,
                             final boolean isDir,
                             InputCallback callback){
            this.inputable = true;
            this.inputCallback = callback;
            this.hint = hint;
            this.input = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.isDir=isDir;
            return this;

        }

        /**
         * This forwards with allowEmptyInput set to true.
         */
        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            return input(hint, prefill, true, callback);
        }

        /**
         * A resource id of 0 is treated as absent and becomes null instead of calling getText,
         * which would fail on id 0.
         */
        public Builder input(@StringRes int hintRes, @StringRes int prefillRes, boolean allowEmptyInput, InputCallback callback) {
            return input(hintRes == 0 ? null : context.getText(hintRes),
                    prefillRes == 0 ? null : context.getText(prefillRes),
                    allowEmptyInput,
                    callback);
        }

        public Builder input(@StringRes int hintRes, @StringRes int prefillRes, InputCallback callback) {
            return input(hintRes, prefillRes, true, callback);
        }

        /**
         * This stores a two-value callback and the userName text in fields separate from the
         * single-input variants, and leaves hint and input untouched.
         */
        public Builder input(CharSequence userName, InputCallbacks callbacks) {
            this.inputable = true;
            this.userName = userName;
            this.inputCallbacks = callbacks;
            return this;
        }

        /**
         * Choosing an input type also sets inputable.
         */
        public Builder inputType(DialogInputType type) {
            this.inputable = true;
            this.inputType = type;
            return this;
        }

        /**
         * This stores the raw int without setting inputable.
         */
        public Builder editInputType(int type) {
            this.editInputType = type;
            return this;
        }

        /**
         * There is no matching setter to clear this flag, so it stays on for this Builder once
         * called.
         */
        public Builder alwaysCallInputCallback() {
            this.alwaysCallInputCallback = true;
            return this;
        }


        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onContent(ContentCallback callback) {
            this.onContentCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutralCallback = callback;
            return this;
        }

        /**
         * This only ever sets hideButton to true, and it stays true for this Builder.
         */
        public Builder hideButton() {
            this.hideButton = true;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Each call creates a new LenovoDialog and Dialog that share this same Builder, so
         * changing the Builder afterwards changes what every built wrapper reads.
         */
        public LenovoDialog build() {
            return new LenovoDialog(this);
        }

        /**
         * This builds a new dialog on every call, shows it, and returns the wrapper so the caller
         * can dismiss it later.
         */
        public LenovoDialog show() {
            LenovoDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }


    public interface ListCallback {
        void onSelection(LenovoDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface CheckBoxCallback {
        void onCheckBoxChange(LenovoDialog dialog, boolean isCheck);
    }

    public interface InputCallback {
         void onInput(LenovoDialog dialog, CharSequence input);
    }

    /**
     * Receives two values at once, passed as userName and password.
     */
    public interface InputCallbacks {
         void onInput(LenovoDialog dialog, CharSequence userName, CharSequence password);
    }

    /**
     * Receives the DialogAction that identifies which button was pressed.
     */
    public interface SingleButtonCallback {
        void onClick(LenovoDialog dialog, DialogAction which);
    }
    
    /**
     * This has the same method shape as SingleButtonCallback but is a distinct type, stored
     * separately through onContent.
     */
    public interface ContentCallback {
        public void onClick(LenovoDialog dialog, DialogAction which);
    }
}
