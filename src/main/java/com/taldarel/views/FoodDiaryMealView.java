/*
 * Shows a meal as a vertical, padded, translucent panel with a label above an editable
 * description, both filled first from the mealName and mealText XML attributes. The constructor
 * inflates a layout into itself and takes the two children by position. The setters and the getter
 * then act on those cached views.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.CustomColors;
import com.taldarel.R;

public class FoodDiaryMealView extends LinearLayout {

    Context mContext;
    TextView mealLabel;
    EditText mealDescriptionHolder;

    public FoodDiaryMealView(Context context) {
        this(context, null);
    }

    public FoodDiaryMealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Attributes absent from the XML come back null, and TextView shows a null text as empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FoodDiaryMealAttributes, 0, 0);
        String mealName = typedArray.getString(R.styleable.FoodDiaryMealAttributes_mealName);
        String mealDescription = typedArray.getString(R.styleable.FoodDiaryMealAttributes_mealText);

        // The TypedArray is recycled only after both strings are read, because it must not be used
        // afterwards.
        typedArray.recycle();

        //Styling
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);
        setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));

        // The padding is in raw pixels, not dp, so it looks smaller on denser screens.
        int paddingVar = 15;
        setPadding(paddingVar, paddingVar, paddingVar, paddingVar);

        //Inflate layout into this meal view
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.food_diary_meal_view_layout, this, true);

        // Relies on the inflated layout placing a TextView at child index 0 and an EditText at
        // index 1 of this view. Reordering the layout breaks these casts.
        mealLabel = (TextView) getChildAt(0);
        mealLabel.setText(mealName);

        mealDescriptionHolder = (EditText) getChildAt(1);
        mealDescriptionHolder.setText(mealDescription);
    }

    public void setName(String name) {
        mealLabel.setText(name);
    }

    public void setDescription(String description) {
        mealDescriptionHolder.setText(description);
    }

    public String getDescription() {
        return mealDescriptionHolder.getText().toString();
    }

    public void setMinLines(int lines){
        mealDescriptionHolder.setMinLines(lines);
    }

    /**
     * The description field's colours are applied by CustomColors, and the label is left
     * unchanged.
     */
    public void setColors(CustomColors customColors){
        customColors.updateEditText(mealDescriptionHolder);
    }
}
