/*
 * Lays the items of a flat ListAdapter out in rows of a fixed number of columns. Each row is one
 * horizontal LinearLayout holding columnCount equal-width cells, and cell i of row r shows item
 * r*columnCount+i. Row item and id map to the row's first item. Observer registration goes
 * straight to the wrapped adapter, so its change notices reach whoever watches this one.
 */
package com.dorvifen.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TableAdapter extends BaseAdapter {
    private final ListAdapter adapter;
    private final int columnCount;
    private final Context context;

    public TableAdapter(Context context, ListAdapter adapter, int columnCount) {
        this.context = context;
        this.adapter = adapter;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last row still counts: 7 items in 3 columns give (7+2)/3 = 3
        // rows; columnCount must be positive.
        return (adapter.getCount() + columnCount - 1) / columnCount;
    }

    @Override
    public Object getItem(int row) {
        return adapter.getItem(getPosition(row, 0));
    }

    @Override
    public long getItemId(int row) {
        return adapter.getItemId(getPosition(row, 0));
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        ViewGroup v;
        if (convertView == null) {
            v = createView();
        } else {
            v = (ViewGroup) convertView;
        }

        // The tag set in createView holds the row's cell array, so a recycled row reuses its
        // cells; any convertView must come from createView.
        ViewGroup cells[] = (ViewGroup[]) v.getTag();
        for (int i = 0; i < columnCount; ++i) {
            int position = getPosition(row, i);
            // Cells past the last item in the final row are hidden but keep their space: with 7
            // items and 3 columns, row 2 shows position 6 and hides positions 7 and 8.
            if (position >= adapter.getCount()) {
                cells[i].setVisibility(View.INVISIBLE);
            } else {
                cells[i].setVisibility(View.VISIBLE);

                // The cell's current child, null on a new row, is offered to the wrapped adapter
                // for reuse, and only a different returned view replaces it, so each cell holds
                // one content view.
                View contentView = cells[i].getChildAt(0);
                View newContentView = adapter.getView(position, contentView, parent);
                if (!newContentView.equals(contentView)) {
                    cells[i].removeView(contentView);
                    cells[i].addView(newContentView);
                }
            }
        }

        return v;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    private ViewGroup createView() {
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup cells[] = new ViewGroup[columnCount];
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every cell gets the same weight and no width of its own, so the columns split the
        // whole width evenly.
        layoutParams.weight = 1.0f / columnCount;

        for (int i = 0; i < columnCount; ++i) {
            LinearLayout horizontalContentView = new LinearLayout(context);
            horizontalContentView.setLayoutParams(layoutParams);
            root.addView(horizontalContentView);

            cells[i] = horizontalContentView;
        }

        // The cells are kept as the row's tag so getView can find them without searching the
        // layout.
        root.setTag(cells);
        return root;
    }

    private int getPosition(int row, int column) {
        // Row-major order: with 3 columns, row 2 column 1 is position 7.
        return row * columnCount + column;
    }
}
