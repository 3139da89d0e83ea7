/*
 * Dialog that lets the user pick a catalog filter by publisher, author, series or language, capped
 * by a maximum price set on a seek bar. On creation it reads every comic once and builds a sorted,
 * de-duplicated list for each category, with the highest price seen for each value; publishers are
 * shown first. Choosing an entry or the all-titles button turns the choice into an SQL condition
 * and stores it with a display name. It then calls onOk with BUTTON_POSITIVE and dismisses, and
 * the listener reads the result through getFilter and getFilterName.
 */
package com.dorvifen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvifen.ComicsApplication;
import com.dorvifen.Device;
import com.dorvifen.R;
import com.dorvifen.storage.ComicesTable;
import com.dorvifen.storage.ComicsMapping;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class CatalogFilterDialog extends Dialog {
  /**
   * Prices live on the seek bar in hundredths, so a progress of 399 stands for $3.99.
   */
  private static final double MULTIPLIER = 100.0;
  private static final String TAG = CatalogFilterDialog.class.getSimpleName();
  private DialogInterface.OnClickListener onOk;
  double maxPrice;
  private String filter;
  private Button buttonPublishers, buttonAuthors,
                 buttonSeries, buttonTitles, buttonLanguages;
  private ArrayAdapter<Item> adapter;
  private ListView mainListView;
  /**
   * currentCategory is the unfiltered array shown last, kept so that a new price limit can filter
   * it again from scratch.
   */
  private Item[] publishers, authors, series, languages, currentCategory;
  private TextView priceTextView;
  private SeekBar maxPriceBar;
  private String filterName;

  public CatalogFilterDialog(Context context, DialogInterface.OnClickListener onOk) {
    super(context);
    this.onOk = onOk;
  }

  public String getFilter() {
    return filter;
  }

  public String getFilterName() {
    return filterName;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Device.setFullscreen(this);
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, because Android refuses window
    // features once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.catalog_filter);
    buttonPublishers = (Button)findViewById(R.id.buttonAllPublishers);
    buttonAuthors = (Button)findViewById(R.id.buttonAllAuthors);
    buttonSeries = (Button)findViewById(R.id.buttonAllSeries);
    buttonTitles = (Button)findViewById(R.id.buttonAllTitles);
    buttonLanguages = (Button)findViewById(R.id.buttonLanguages);
    buttonPublishers.setOnClickListener(onButtonClick);
    buttonAuthors.setOnClickListener(onButtonClick);
    buttonSeries.setOnClickListener(onButtonClick);
    buttonTitles.setOnClickListener(onAllTitlesClick);
    buttonLanguages.setOnClickListener(onButtonClick);
    maxPriceBar = (SeekBar) findViewById(R.id.maxPriceSeekBar);
    maxPriceBar.setOnSeekBarChangeListener(onMaxPriceChanged);
    priceTextView = (TextView) findViewById(R.id.priceTextView);
    mainListView = (ListView)findViewById(R.id.mainListView);
    mainListView.setOnItemClickListener(onItemClicked);

    View closeButtonLayout = findViewById(R.id.closeButtonLayout);
    closeButtonLayout.setOnClickListener(onCloseClicked);

    // If the catalog can't be read, the dialog shows a toast and closes without ever showing a
    // list.
    try {
      readItems();
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
      Toast.makeText(getContext(), "Can't load comices", Toast.LENGTH_LONG).show();
      dismiss();
      return;
    }
    // Opens on the publishers list, filtered by the bar, which readItems has already set to its
    // maximum.
    onButtonClick.onClick(buttonPublishers);
  }

  private void readItems() throws IOException {
    Cursor c = ComicsApplication.getInstance().getComicsStorage().selectAll();
    // The mapping is built on the same cursor, so each getter below reads the row reached by the
    // latest moveToNext.
    ComicsMapping mapping = new ComicsMapping(c);

    try {
      // TreeMaps keyed by the displayed value keep each category sorted and free of duplicates.
      TreeMap<String, Item> publishersMap = new TreeMap<String, Item>();
      TreeMap<String, Item> authorsMap = new TreeMap<String, Item>();
      TreeMap<String, Item> seriesMap = new TreeMap<String, Item>();
      TreeMap<String, Item> languagesMap = new TreeMap<String, Item>();
      maxPrice = 0;
      while (c.moveToNext()) {
        double price = Double.parseDouble(mapping.getPrice());
        maxPrice = Math.max(maxPrice, price);
        putItem(new Item(mapping.getPublisher(), ComicesTable.Columns.PUBLISHER.getName(), "Publisher", price), publishersMap);
        putItem(new Item(mapping.getAuthor(), ComicesTable.Columns.AUTHOR.getName(), "Author", price), authorsMap);
        putItem(new Item(mapping.getSeriesTitle(), ComicesTable.Columns.SERIES_TITLE.getName(), "Series", price), seriesMap);
        putItem(new Item(mapping.getLanguage(), ComicesTable.Columns.LANGUAGE.getName(), "Language", price), languagesMap);
      }
      maxPriceBar.setMax((int) Math.round(maxPrice * MULTIPLIER));
      // The bar starts at its maximum, which is the highest catalog price (rounded to the cent,
      // as 1.15 * 100 comes out just under 115).
      maxPriceBar.setProgress(maxPriceBar.getMax());

      Item[] empty = {};
      publishers = publishersMap.values().toArray(empty);
      authors = authorsMap.values().toArray(empty);
      series = seriesMap.values().toArray(empty);
      languages = languagesMap.values().toArray(empty);
    } finally {
      c.close();
    }
  }

  /**
   * Map.put replaces the earlier item that has the same value, and the newcomer keeps the larger
   * of the two prices, so each entry ends with the highest price for its value.
   */
  private void putItem(Item item, Map<String, Item> toMap) {
    Item existing = toMap.put(item.toString(), item);
    if (existing != null) {
      item.price = Math.max(item.price, existing.price);
    }
  }

  private static class Item {
    public String value;
    public String filter;
    public String label;
    public double price;

    public Item(String value, String column, String label, double price) {
      this.value = value;
      // sqlEscapeString wraps the value in single quotes and doubles any quotes inside it, so a
      // value It's becomes the condition column='It''s'.
      this.filter = column + "=" + DatabaseUtils.sqlEscapeString(value);
      this.label = label;
      this.price = price;
    }

    @Override
    public String toString() {
      return value;
    }
  }

	private final View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
      displayItemsCategoty(getItemsByButton(v));
		}
	};

  private final AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter holds the price-filtered array, so position indexes that array, not the full
      // category.
      Item item = adapter.getItem(position);
      // The item's column condition is ANDed with the price cap read at click time and with
      // IS_DELETED equal to 0; a bar at 500 adds "<= 5.0".
      filter = item.filter + " AND " + ComicesTable.Columns.PRICE + " <= " + getPriceLimit() + " AND " + ComicesTable.Columns.IS_DELETED+"=0" ;
      filterName = item.value;
      // filter and filterName are set before onOk runs, so the listener can read them through the
      // getters.
      onOk.onClick(CatalogFilterDialog.this, DialogInterface.BUTTON_POSITIVE);
      dismiss();
    }
  };

	private final View.OnClickListener onAllTitlesClick = new View.OnClickListener() {
 		public void onClick(View v) {
      // The all-titles choice carries no category condition and keeps only the price cap and the
      // not-deleted check.
      filter = ComicesTable.Columns.PRICE + " <= " + getPriceLimit() + " AND " + ComicesTable.Columns.IS_DELETED+"=0";;
      filterName = buttonTitles.getText().toString();
      onOk.onClick(CatalogFilterDialog.this, DialogInterface.BUTTON_POSITIVE);
      dismiss();
		}
	};

  private final SeekBar.OnSeekBarChangeListener onMaxPriceChanged = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only the label changes while the bar moves; for example, 750 shows $7.5. The list is
      // filtered again only when the touch ends.
      priceTextView.setText("$" + progress / MULTIPLIER);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      displayItemsCategoty(getDisplayedCategoty());
    }
  };

	private final View.OnClickListener onCloseClicked = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

  private double getPriceLimit() {
    return maxPriceBar.getProgress() / MULTIPLIER;
  }

  private void displayItemsCategoty(Item[] items) {
    currentCategory = items;
    // A new adapter is built on every call and kept in the field that the item-click listener
    // reads.
    Item[] values = filterByPrice(getPriceLimit(), currentCategory);
    adapter = new ArrayAdapter<Item>(getContext(), R.layout.catalog_filter_list_item, values);
    mainListView.setAdapter(adapter);
  }

  private Item[] getDisplayedCategoty() {
    return currentCategory;
  }

  private Item[] getItemsByButton(View button) {
    Item[] result;
    switch (button.getId()) {
      // Only the four category buttons map here. The titles button has its own listener, and any
      // other id throws.
      case R.id.buttonAllAuthors:
        result = authors;
        break;
      case R.id.buttonAllPublishers:
        result = publishers;
        break;
      case R.id.buttonAllSeries:
        result = series;
        break;
      case R.id.buttonLanguages:
        result = languages;
        break;
      default:
        throw new IllegalStateException("Unknown filter button " + button.getId());
    }
    return result;
  }

  private Item[] filterByPrice(double price, Item[] items) {
    LinkedList<Item> result = new LinkedList<Item>();
    for (Item item : items) {
      // An item's price is the highest among its comics, so a publisher with comics at 3.99 and
      // 7.50 stays hidden at a $5.00 limit. A price equal to the limit is kept.
      if (item.price <= price) {
        result.add(item);
      }
    }
    return result.toArray(new Item[0]);
  }
}
