package br.com.raldazo.taxifonedriver.entity;

import android.content.Context;
import android.util.Log;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment_Table;

/**
 * The app's SQLite database: the Job, JobPassenger and TaximeterSegment tables, with Date stored
 * through the DateConverter and Boolean through the BooleanConverter.
 */
public class TaxifoneDatabase {

    private static final String TAG = "TaxifoneDatabase";

    public static final String NAME = "TaxifoneDatabase";

    public static final int VERSION = 1;

    /**
     * Registers the tables and converters and opens the database, creating the tables the first
     * time. Called by the Application on start.
     */
    public static void init(Context context) {
        DatabaseHolder holder = new DatabaseHolder();
        holder.putTypeConverter(Date.class, new DateConverter());
        holder.putTypeConverter(Boolean.class, new BooleanConverter());

        DatabaseDefinition databaseDefinition = new DatabaseDefinition(context.getApplicationContext(), NAME, VERSION);
        holder.addModelAdapter(new Job_Table(holder, databaseDefinition));
        holder.addModelAdapter(new JobPassenger_Table(holder, databaseDefinition));
        holder.addModelAdapter(new TaximeterSegment_Table(holder, databaseDefinition));

        FlowManager.init(holder);
        databaseDefinition.getWritableDatabase();
        Log.d(TAG, "banco de dados aberto: " + NAME);
    }
}
