/*
 * Lets the user choose the app's font family, one of its faces and the normal text size, and
 * pushes each choice into the global typeface and size of GeneralTextView and into the default
 * shared preferences. Family and face choices also go to SmallTextView. When the view is created,
 * stored settings are read into the shared fields preferences, textSize and typeface, which every
 * later step uses. The family list is then built from asset folders, and initGui draws the
 * captions and size slider and ends by building the face rows in initOutline. Each later change
 * (family pick, face click, slider release) writes preferences, updates the fields and calls
 * reInitUi, which reapplies the globals and reruns initGui.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.newsticker.controls.NonScrollableListView;
import net.velneno.uanews.gui.activities.settings.adapters.FontListAdapter;
import net.velneno.uanews.gui.activities.settings.entity.font.FontDescriptor;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;

import org.jetbrains.annotations.NotNull;

/**
 * Фрагмент настройки шрифта.
 */
public class FontConfigurationFragment extends Fragment {

    /**
     * Предпочтения.
     */
    private SharedPreferences preferences = null;

    /**
     * Текущий размер шрифта.
     */
    private float textSize = NORMAL_TEXT_SIZE_MIN;

    /**
     * Текущий шрифт.
     */
    private Typeface typeface = null;

    /**
     * Fills the three shared fields from default preferences; must run before initFonts and
     * initGui, which both read preferences. The size falls back to the current global
     * GeneralTextView size when nothing is stored.
     */
    private void initPreferences(@NotNull View selfView) {
        preferences = PreferenceManager.getDefaultSharedPreferences(selfView.getContext());
        textSize = preferences.getFloat(
                selfView.getContext().getString(R.string.normal_text_size_key),
                GeneralTextView.getGlobalTextSize()
        );

        // Loading the face goes through up to three steps: the stored path, then the bundled
        // Roboto regular asset, then the system sans-serif family. This leaves typeface non-null
        // whichever asset loads fail.
        try {
            typeface = Typeface.createFromAsset(
                    selfView.getContext().getAssets(),
                    preferences.getString(getString(R.string.font_path_key), "")
            );
        } catch (RuntimeException exception) {
            try {
                typeface = Typeface.createFromAsset(
                        selfView.getContext().getAssets(),
                        "fonts/roboto/Roboto-Regular.ttf"
                );
            } catch (RuntimeException exception1) {
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }
    }

    /**
     * Максимальный размер обычного текста.
     */
    private static final float NORMAL_TEXT_SIZE_MAX = 25f;

    /**
     * Минимальный размер обычного текста.
     */
    private static final float NORMAL_TEXT_SIZE_MIN = 14f;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated layout to the fragment machinery, as the
        // Fragment contract expects.
        return inflater.inflate(R.layout.font_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: preferences and typeface must be set before the font list callback and
        // initGui use them.
        initPreferences(view);
        initFonts(view);
        initGui(view);
    }

    /**
     * Инициализация списка шрифтов из каталога assets/fonts.
     * @param selfView View построенного фрагмента.
     */
    private void initFonts(@NotNull View selfView) {
        // A fresh list is built on each call. The adapter receives this list and reads from it.
        List<FontDescriptor> fonts = new LinkedList<>();
        fonts.clear();

        Context context = selfView.getContext();
        String[] files = null;
        try {
            // An IOException here leaves files null. The font list then gets no adapter, and
            // reInitUi's null check on the adapter covers that case.
            files = context.getAssets().list("fonts");
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        if (files != null && files.length > 0) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                // Each entry under fonts is parsed as a font family. Entries that parseDirectory
                // rejects are left out of the list. Some asset managers (the Robolectric host) list
                // the files below the folders ("serif/Serif-Bold.ttf"): the family is the part
                // before '/', taken once.
                String family = files[i].split("/")[0];
                // This duplicate check only compares with the previous entry, so it relies on the
                // listing being grouped by family. For example, "roboto/Roboto-Bold.ttf",
                // "roboto/Roboto-Regular.ttf", "serif/Serif.ttf" yields roboto once and serif
                // once. Plain folder names such as "roboto", "serif" split to themselves and are
                // never skipped unless repeated.
                if (i > 0 && family.equals(files[i - 1].split("/")[0])) continue;
                FontDescriptor descriptor = FontDescriptor.parseDirectory(
                        context,
                        family
                );

                if (descriptor != null) {
                    fonts.add(descriptor);
                }
            }

            NonScrollableListView fontsListView = selfView.findViewById(R.id.fonts);
            // Picking a family always applies its regular face. The face block then shows that
            // family's faces with regular checked, because the saved path becomes the regular
            // file.
            fontsListView.setAdapter(new FontListAdapter(
                    context,
                    fonts,
                    selectedFont -> {
                        try {
                            // Both global styles get the new face, but reInitUi later resets only
                            // GeneralTextView. SmallTextView keeps the value set here.
                            SmallTextView.setGlobalTypeface(
                                    Typeface.createFromAsset(
                                            context.getAssets(),
                                            selectedFont.getFontFilePath(FontDescriptor.REGULAR)
                                    )
                            );

                            GeneralTextView.setGlobalTypeface(
                                    Typeface.createFromAsset(
                                            context.getAssets(),
                                            selectedFont.getFontFilePath(FontDescriptor.REGULAR)
                                    )
                            );

                            // The family name (font_key) drives which directory initOutline
                            // parses, and the path (font_path_key) decides which face
                            // initPreferences loads and which radio button is checked.
                            preferences.edit()
                                    .putString(
                                            getResources().getString(R.string.font_key),
                                            selectedFont.getFamily()
                                    )
                                    .putString(
                                            getResources().getString(R.string.font_path_key),
                                            selectedFont.getFontFilePath(FontDescriptor.REGULAR)
                                    )
                                    .apply();

                            typeface = Typeface.createFromAsset(
                                    context.getAssets(),
                                    selectedFont.getFontFilePath(FontDescriptor.REGULAR)
                            );

                            // Rebuilding here redraws captions, slider and face rows in the new
                            // family.
                            reInitUi(selfView);
                        } catch (Exception exception) {
                            // Any failure in the steps above, including inside reInitUi, lands
                            // here. The system family named by font_default replaces the chosen
                            // one everywhere the success path would have written.
                            SmallTextView.setGlobalTypeface(
                                    Typeface.create(
                                            getString(R.string.font_default),
                                            Typeface.NORMAL
                                    )
                            );

                            GeneralTextView.setGlobalTypeface(
                                    Typeface.create(
                                            getString(R.string.font_default),
                                            Typeface.NORMAL
                                    )
                            );

                            // The family falls back to the default and the path is dropped, so
                            // readers take the default Roboto face for it.
                            preferences.edit()
                                    .putString(
                                            getString(R.string.font_key),
                                            getString(R.string.font_default)
                                    )
                                    .remove(getString(R.string.font_path_key))
                                    .apply();

                            // The field must also change, or reInitUi would reapply the face that
                            // just failed.
                            typeface = Typeface.create(getString(R.string.font_default), Typeface.NORMAL);

                            reInitUi(selfView);
                        }
                    }
            ));
        }
    }

    /**
     * Инициализация контролов настройки начертаний шрифтов.
     * @param selfView Текущие вью.
     */
    private void initOutline(@NotNull View selfView) {
        Context context = selfView.getContext();
        // The stored family name is lowercased before parsing, so "Roboto" and "roboto" both
        // resolve to the folder fonts/roboto if that folder exists.
        String currentFont = preferences.getString(
                context.getString(R.string.font_key),
                context.getString(R.string.font_default)
        );
        if (currentFont == null) {
            currentFont = context.getString(R.string.font_default);
        }

        // When no face has been saved yet, the regular Roboto file is used as the default, so for
        // a Roboto family the regular button comes up checked.
        String savedFontPath = preferences.getString(
                context.getString(R.string.font_path_key),
                "fonts/roboto/Roboto-Regular.ttf"
        );
        if (savedFontPath == null) {
            savedFontPath = "fonts/roboto/Roboto-Regular.ttf";
        }

        // The array must hold at least four samples, in the order regular, bold, italic, bold
        // italic. A shorter array throws inside the try blocks below and leaves that preview's
        // text unset.
        String[] sampleTexts = getResources().getStringArray(R.array.settings_font_outline_values);

        FontDescriptor descriptor = FontDescriptor.parseDirectory(
                context,
                currentFont.toLowerCase()
        );

        // An unparsable family hides all four face rows, so the block shows only its caption.
        if (descriptor == null) {
            selfView.findViewById(R.id.regular).setVisibility(View.GONE);
            selfView.findViewById(R.id.bold).setVisibility(View.GONE);
            selfView.findViewById(R.id.italic).setVisibility(View.GONE);
            selfView.findViewById(R.id.bold_italic).setVisibility(View.GONE);
            return;
        }

        AssetManager assets = context.getAssets();

        final RadioButton boldItalicCheck = selfView.findViewById(R.id.bold_italic_check);
        final RadioButton regularCheck = selfView.findViewById(R.id.regular_check);
        final RadioButton boldCheck = selfView.findViewById(R.id.bold_check);
        final RadioButton italicCheck = selfView.findViewById(R.id.italic_check);
        // Rows and radio buttons of all four faces share one listener, see onOutlineClick.
        final View.OnClickListener faceClickListener = new FontOptionClickListener(this,
                regularCheck, boldCheck, italicCheck, boldItalicCheck, assets, descriptor, selfView);

        // Each of the four face blocks follows the same pattern: show the row, preview the sample
        // in that face at the current textSize, check its radio button when the saved path equals
        // its file ignoring case, and attach the shared listener. A face the family lacks has its
        // row hidden.
        if (descriptor.isRegular()) {
            final View regular = selfView.findViewById(R.id.regular);
            regular.setVisibility(View.VISIBLE);

            TextView regularText = selfView.findViewById(R.id.regular_text);
            final String regularFontPath = descriptor.getFontFilePath(FontDescriptor.REGULAR);
            if (assets != null) {
                // A failed regular preview is dropped silently, unlike the other three faces,
                // which print the stack trace. The row stays visible either way.
                try {
                    Typeface theFace = Typeface.createFromAsset(
                            assets,
                            regularFontPath
                    );
                    regularText.setTypeface(theFace);
                    regularText.setTextSize(textSize);
                    regularText.setText(sampleTexts[0]);
                } catch (Exception ignored) {

                }
            }

            // An empty saved path also selects regular. When no face matches the saved path, the
            // radio buttons keep whatever checked state they already had.
            if (savedFontPath.isEmpty() || savedFontPath.equalsIgnoreCase(regularFontPath)) {
                regularCheck.setChecked(true);
                boldCheck.setChecked(false);
                italicCheck.setChecked(false);
                boldItalicCheck.setChecked(false);
            }

            regular.setOnClickListener(faceClickListener);
            regularCheck.setOnClickListener(faceClickListener);
        } else {
            selfView.findViewById(R.id.regular).setVisibility(View.GONE);
        }

        if (descriptor.isBold()) {
            final View bold = selfView.findViewById(R.id.bold);
            bold.setVisibility(View.VISIBLE);

            TextView boldText = selfView.findViewById(R.id.bold_text);
            String boldFontPath = descriptor.getFontFilePath(FontDescriptor.BOLD);
            try {
                Typeface theFace = Typeface.createFromAsset(
                        assets,
                        boldFontPath
                );
                boldText.setTypeface(theFace);
                boldText.setTextSize(textSize);
                boldText.setText(sampleTexts[1]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Blocks run in a fixed order, so if more than one path matched, the later face's
            // button would end up checked.
            if (savedFontPath.equalsIgnoreCase(boldFontPath)) {
                regularCheck.setChecked(false);
                boldCheck.setChecked(true);
                italicCheck.setChecked(false);
                boldItalicCheck.setChecked(false);
            }
            bold.setOnClickListener(faceClickListener);
            boldCheck.setOnClickListener(faceClickListener);
        } else {
            selfView.findViewById(R.id.bold).setVisibility(View.GONE);
        }

        if (descriptor.isItalic()) {
            final View italic = selfView.findViewById(R.id.italic);
            italic.setVisibility(View.VISIBLE);

            TextView italicView = selfView.findViewById(R.id.italic_text);
            String italicFontPath = descriptor.getFontFilePath(FontDescriptor.ITALIC);
            try {
                Typeface theFace = Typeface.createFromAsset(
                        assets,
                        italicFontPath
                );
                italicView.setTypeface(theFace);
                italicView.setTextSize(textSize);
                italicView.setText(sampleTexts[2]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (savedFontPath.equalsIgnoreCase(italicFontPath)) {
                regularCheck.setChecked(false);
                boldCheck.setChecked(false);
                italicCheck.setChecked(true);
                boldItalicCheck.setChecked(false);
            }
            italic.setOnClickListener(faceClickListener);
            italicCheck.setOnClickListener(faceClickListener);
        } else {
            selfView.findViewById(R.id.italic).setVisibility(View.GONE);
        }

        if (descriptor.isBoldItalic()) {
            final View boldItalic = selfView.findViewById(R.id.bold_italic);
            boldItalic.setVisibility(View.VISIBLE);

            TextView boldItalicView = selfView.findViewById(R.id.bold_italic_text);
            String boldItalicFontPath = descriptor.getFontFilePath(FontDescriptor.BOLD_ITALIC);
            try {
                Typeface theFace = Typeface.createFromAsset(
                        assets,
                        boldItalicFontPath
                );
                boldItalicView.setTypeface(theFace);
                boldItalicView.setTextSize(textSize);
                boldItalicView.setText(sampleTexts[3]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (savedFontPath.equalsIgnoreCase(boldItalicFontPath)) {
                regularCheck.setChecked(false);
                boldCheck.setChecked(false);
                italicCheck.setChecked(false);
                boldItalicCheck.setChecked(true);
            }
            boldItalic.setOnClickListener(faceClickListener);
            boldItalicCheck.setOnClickListener(faceClickListener);
        } else {
            selfView.findViewById(R.id.bold_italic).setVisibility(View.GONE);
        }
    }

    /**
     * Applies the face clicked in the outline block (its row or its radio button): checks only that
     * face's radio button, so the four buttons act as a single group, applies the face to both
     * global styles, saves its path and rebuilds the fragment.
     */
    void onOutlineClick(RadioButton regularCheck, RadioButton boldCheck, RadioButton italicCheck, RadioButton boldItalicCheck,
                        AssetManager assets, FontDescriptor descriptor, View selfView, View clickedView) {
        // Rows and their radio buttons map to the same face. Any id other than the bold, italic or
        // bold-italic ones falls through to regular.
        int id = clickedView.getId();
        int face = FontDescriptor.REGULAR;
        int faceCheckId = R.id.regular_check;
        if (id == R.id.bold || id == R.id.bold_check) {
            face = FontDescriptor.BOLD;
            faceCheckId = R.id.bold_check;
        } else if (id == R.id.italic || id == R.id.italic_check) {
            face = FontDescriptor.ITALIC;
            faceCheckId = R.id.italic_check;
        } else if (id == R.id.bold_italic || id == R.id.bold_italic_check) {
            face = FontDescriptor.BOLD_ITALIC;
            faceCheckId = R.id.bold_italic_check;
        }

        // Setting every button explicitly enforces single selection even though the four buttons
        // are not in one RadioGroup. For example, clicking italic_check leaves only italicCheck
        // checked.
        for (RadioButton check : new RadioButton[]{regularCheck, boldCheck, italicCheck, boldItalicCheck}) {
            check.setChecked(check.getId() == faceCheckId);
        }

        // Without an AssetManager the previous typeface stays in the field and is applied again
        // below, while the new path is still saved.
        if (assets != null) {
            typeface = Typeface.createFromAsset(assets, descriptor.getFontFilePath(face));
        }

        SmallTextView.setGlobalTypeface(typeface);
        GeneralTextView.setGlobalTypeface(typeface);

        // Only the path is written. The family key stays unchanged because the face belongs to the
        // already chosen family.
        preferences.edit()
                .putString(
                        selfView.getContext().getString(R.string.font_path_key),
                        descriptor.getFontFilePath(face)
                )
                .apply();

        reInitUi(selfView);
    }

    /**
     * Переинициализация интерфейса фрагмента.
     * <p>Применяет текущие размер и шрифт глобально и перестраивает контролы фрагмента.</p>
     * @param selfView View текущего фрагмента.
     */
    private void reInitUi(@NotNull View selfView) {
        // Only GeneralTextView globals are reset here, using the current fields.
        GeneralTextView.setGlobalSize(textSize);
        GeneralTextView.setGlobalTypeface(typeface);

        NonScrollableListView fontsListView = selfView.findViewById(R.id.fonts);
        FontListAdapter adapter = (FontListAdapter) fontsListView.getAdapter();
        if (adapter != null) {
            // Notifying the adapter makes the list rows redraw, so they pick up the new global
            // style.
            adapter.notifyDataSetChanged();
        }

        // initGui re-reads the size from preferences and rebuilds the face block. The face block's
        // setOnClickListener calls replace the previous listeners rather than adding to them.
        initGui(selfView);
    }

    /**
     * Инициализация контролов визуального редактора.
     * @param selfView View текущего фрагмента.
     */
    private void initGui(@NotNull View selfView) {
        // These captions are styled from the fields as they stand on entry. textSize is refreshed
        // from preferences only further down, before the slider is set up.
        TextView typefaceView = selfView.findViewById(R.id.typeface);
        typefaceView.setTypeface(typeface);
        typefaceView.setTextSize(textSize);
        typefaceView.setText(getString(R.string.settings_font_typeface).toUpperCase());

        TextView sizeCaptionView = selfView.findViewById(R.id.size_caption);
        sizeCaptionView.setTypeface(typeface);
        sizeCaptionView.setTextSize(textSize);
        sizeCaptionView.setText(getString(R.string.settings_font_size));

        TextView outlineView = selfView.findViewById(R.id.outline);
        outlineView.setTypeface(typeface);
        outlineView.setTextSize(textSize);
        outlineView.setText(getString(R.string.settings_font_outline));

        final GeneralTextView sizeValue = selfView.findViewById(R.id.size_value);
        sizeValue.setTypeface(typeface);
        sizeValue.setTextSize(textSize);
        // The label shows the stored size rounded, e.g. 17.6 is shown as 18.
        sizeValue.setText(String.valueOf(
                Math.round(
                        preferences.getFloat(getString(R.string.normal_text_size_key), GeneralTextView.getGlobalTextSize())
                )
        ));

        final SeekBar slider = selfView.findViewById(R.id.slider);
        textSize = preferences.getFloat(getString(R.string.normal_text_size_key), GeneralTextView.getGlobalTextSize());
        // The slider runs from 0 to 11 and maps to sizes 14 through 25. A stored size of 18 gives
        // progress 4. A stored size outside the range is clamped by SeekBar to 0 or 11.
        int maxValue = Math.round(NORMAL_TEXT_SIZE_MAX - NORMAL_TEXT_SIZE_MIN);
        slider.setMax(maxValue);
        slider.setProgress(Math.round(textSize - NORMAL_TEXT_SIZE_MIN));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label changes, e.g. progress 7 shows 21. Size and
                // preferences are committed only on release.
                sizeValue.setText(String.valueOf((int) (progress + NORMAL_TEXT_SIZE_MIN)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                textSize = seekBar.getProgress() + NORMAL_TEXT_SIZE_MIN;
                // The small text size is derived from the new normal size: above 20 it is 5
                // smaller, from 17 up to 20 it is 4 smaller, and at 16 or less it is 3 smaller.
                // For example, 21 gives 16, 18 gives 14 and 14 gives 11.
                float offset = (textSize > 20f) ? 5f : (textSize <= 20f && textSize > 16f) ? 4f : 3f;
                preferences.edit()
                        .putFloat(
                                selfView.getContext().getString(R.string.normal_text_size_key),
                                textSize)
                        .putFloat(
                                selfView.getContext().getString(R.string.small_text_size_key),
                                textSize - offset
                        )
                        .apply();
                // Rebuilding applies the new size to every caption and face preview, then rebinds
                // this slider with the saved value.
                reInitUi(selfView);
            }
        });

        // The face block is rebuilt last, so its previews use the textSize just read from
        // preferences.
        initOutline(selfView);
    }
}
