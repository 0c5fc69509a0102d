package app.wiring;

import android.view.View;
import android.widget.TextView;

import app.timer.ModeChoice;

/** The views of one mode row and the choice it shows now; bindChoice replaces the choice. */
public final class EntryViewHolder {
    public final View row;
    public final View indicator;
    public final TextView description;
    public ModeChoice choice;

    public EntryViewHolder(View row, View indicator, TextView description, ModeChoice choice) {
        this.row = row;
        this.indicator = indicator;
        this.description = description;
        this.choice = choice;
    }
}
