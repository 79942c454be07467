/*
 * Lists help topics from a string array resource and opens the Help activity for the tapped row.
 * The theme is set before super.onCreate so the list inflates with that style. Only the tapped
 * row's zero-based position is passed on, under the "which" extra. The array's order therefore
 * decides which index each topic sends, and reordering it changes which page a row opens.
 */
package g.app.gl.al.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import g.app.gl.al.ThemeHelper;

public final class HelpHelper extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(ThemeHelper.INSTANCE.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        ThemeHelper.INSTANCE.setupCustomActionBar(this);
        setContentView(2131558480);
        String[] arr = this.getResources().getStringArray(2130903049);
        ListView listView = this.findViewById(2131362230);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, 2131558501, arr);
        listView.setAdapter(adapter);
        // open the help page for the selected topic
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HelpHelper.this.getApplicationContext(), Help.class);
                intent.putExtra("which", position);
                HelpHelper.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the list and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
