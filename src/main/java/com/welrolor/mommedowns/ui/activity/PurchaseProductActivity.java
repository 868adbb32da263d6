/*
 * Shows one price and lets the user replace it. Tapping the price opens a dialog with a decimal
 * field filled from fPrice. A value that parses on OK is returned under the same purchase_price
 * key, and the screen closes. Text that does not parse shows an alert and sets no result.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrolor.mommedowns.R;

import java.util.Locale;

/**
 * Shows the offered price. Tapping it asks for a new one, and OK answers RESULT_OK with the new
 * "purchase_price". Back leaves the price unchanged.
 */
public class PurchaseProductActivity extends BaseActivity implements View.OnClickListener {

    TextView tvPrice;
    float fPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_product);

        // A missing extra gives 0, shown as $0.00.
        fPrice = getIntent().getFloatExtra("purchase_price", 0);

        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvPrice.setText(String.format("$%.02f", fPrice));

        findViewById(R.id.btnBack).setOnClickListener(this);
        tvPrice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.tvPrice) {
            inputPrice();
        }
    }

    private void inputPrice() {
        final EditText edtValue = new EditText(mContext);
        edtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Locale.US keeps a dot as the decimal mark, the form Float.parseFloat reads, so the
        // filled-in value parses back unchanged; 12.5 appears as 12.50.
        edtValue.setText(String.format(Locale.US, "%.02f", fPrice));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Your price");
        builder.setView(edtValue);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(edtValue);

                float newPrice;
                try {
                    newPrice = Float.parseFloat(edtValue.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showAlert(R.string.error_input_item_price);
                    return;
                }

                Intent data = new Intent();
                data.putExtra("purchase_price", newPrice);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }
}
