/*
 * Lists the unit-converter categories and opens ConverterDetailActivity for the one tapped.
 * unitNames holds the display strings and unitTypeIds the matching string resource ids. Both lists
 * are filled in the same order, so a list position picks the matching pair. The resource id
 * doubles as the type id that the detail screen passes to UnitCategories.findType; since it is a
 * resource id it is never 0, the value that makes that screen finish.
 */
package org.test.flashtest.unitconverter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

import org.dalvero.zippertools.R;

public class ConverterMainActivity extends AppCompatActivity {

    private ArrayList<String> unitNames = new ArrayList<String>();

    private ArrayList<Integer> unitTypeIds = new ArrayList<Integer>();

    private ListView unitListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.converter_main);
        setupList();
    }

    /**
     * 리스트아이템 추가
     */
    private void setupList() {
        unitListView = (ListView) findViewById(R.id.unitListview);

        unitNames.add(getString(R.string.converter_type_distance));
        unitNames.add(getString(R.string.converter_type_area));
        unitNames.add(getString(R.string.converter_type_temperature));
        unitNames.add(getString(R.string.converter_type_mass));
        unitNames.add(getString(R.string.converter_type_capacity));
        unitNames.add(getString(R.string.converter_type_velocity));
        unitNames.add(getString(R.string.converter_type_windSpeed));
        unitNames.add(getString(R.string.converter_type_pressure));
        unitNames.add(getString(R.string.converter_type_power));
        unitNames.add(getString(R.string.converter_type_mileage));
        unitNames.add(getString(R.string.converter_type_computer_data));
        unitNames.add(getString(R.string.converter_type_time));

        // These entries must stay in the same order as unitNames above; a mismatch would open the
        // wrong converter under the tapped caption.
        unitTypeIds.add(R.string.converter_type_distance);
        unitTypeIds.add(R.string.converter_type_area);
        unitTypeIds.add(R.string.converter_type_temperature);
        unitTypeIds.add(R.string.converter_type_mass);
        unitTypeIds.add(R.string.converter_type_capacity);
        unitTypeIds.add(R.string.converter_type_velocity);
        unitTypeIds.add(R.string.converter_type_windSpeed);
        unitTypeIds.add(R.string.converter_type_pressure);
        unitTypeIds.add(R.string.converter_type_power);
        unitTypeIds.add(R.string.converter_type_mileage);
        unitTypeIds.add(R.string.converter_type_computer_data);
        unitTypeIds.add(R.string.converter_type_time);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, unitNames);
        unitListView.setAdapter(arrayAdapter);
        unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 클릭이벤트
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 계산할 부분으로 넘어가는 intent
                Intent intent = new Intent(ConverterMainActivity.this, ConverterDetailActivity.class);
                intent.putExtra("extra_converter_type_caption", unitNames.get(position));
                // The cast selects the Serializable overload of putExtra. The value stays an
                // Integer, which the detail screen reads back with getIntExtra.
                intent.putExtra("extra_converter_type_id", (Serializable) unitTypeIds.get(position));
                startActivity(intent);
            }
        });
    }
}
