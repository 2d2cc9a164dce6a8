// Accounts, categories, agents and custom icons, run from the app's start as a user does.
package com.garlatro.homefinance;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.DebtFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AgentsListFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the app with HomeSteps.startWithCurrency, drives its screens through RefSteps
 * and Host as a user would, and then checks both what the screens show and the rows stored in the
 * database.
 */
public class ReferenceDataTest extends AppTest {

    /**
     * The columns follow the order of the expected lists below: name, parent id, group flag,
     * balance, deleted flag and hide flag. ifnull turns a missing parent into an empty string so
     * that root accounts compare equal to "", and ordering by name keeps the row order fixed.
     */
    private static final String ACCOUNTS = "select name, ifnull(parent_id, ''), is_group, value, deleted, hide_from_main_screen from ref_Accounts order by name";

    @Test
    public void accountsOpeningBalanceAdjustmentGroupHideAndDelete() {
        // The expected "$150" and "$0" list texts depend on this currency.
        MainActivity a = HomeSteps.startWithCurrency("USD");
        Fragment list = RefSteps.open(a, R.id.nav_accounts);

        RefSteps.click(list, R.id.add_fabView);
        Fragment editor = RefSteps.current(a);
        // Saving a new account with no name must fail: the toast reads "Name", the editor stays
        // open and the table still holds its one starting row, the Wallet account that the later
        // lists show.
        RefSteps.click(editor, R.id.save_imageView);
        assertEquals("Name", ShadowToast.getTextOfLatestToast());
        assertTrue(RefSteps.current(a) instanceof AccountFragment);
        assertEquals(1, RefSteps.rows(ACCOUNTS).size());

        RefSteps.type(editor, R.id.accountName_editText, "Cash");
        RefSteps.click(editor, R.id.accountAmount_editText);
        // The balance is keyed in with RefSteps.calculator after the amount field is tapped, not
        // typed into the field.
        RefSteps.calculator(a, "150");
        RefSteps.click(editor, R.id.save_imageView);
        list = RefSteps.current(a);
        // The list reloads after the save, so the check waits until the row texts hold both the
        // name and the formatted balance.
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.containsAll(Arrays.asList("Cash", "$150")));

        RefSteps.row(list, R.id.reference_RecycleView, "Cash", R.id.lineLayout).performClick();
        editor = RefSteps.current(a);
        RefSteps.click(editor, R.id.accountAmount_editText);
        RefSteps.calculator(a, "200");
        RefSteps.click(editor, R.id.save_imageView);
        // Raising the balance from 150 to 200 keeps the first entry and adds the difference:
        // ordered by type, the rows are type 4 with the opening 150 and type 5 with 200 - 150 =
        // 50.
        assertEquals(Arrays.asList(Arrays.asList("4", "150"), Arrays.asList("5", "50")),
                RefSteps.rows("select t.transaction_type_id, t.amount from doc_transaction t join ref_Accounts a on a._id = t.account_id where a.name = 'Cash' order by 1"));

        list = RefSteps.current(a);
        RefSteps.click(list, R.id.add_fabView);
        editor = RefSteps.current(a);
        RefSteps.type(editor, R.id.accountName_editText, "Banks");
        ((CompoundButton) RefSteps.view(editor, R.id.account_isGroup_checkBox)).setChecked(true);
        RefSteps.click(editor, R.id.save_imageView);
        RefSteps.click(RefSteps.current(a), R.id.add_fabView);
        editor = RefSteps.current(a);
        RefSteps.type(editor, R.id.accountName_editText, "Card");
        ((CompoundButton) RefSteps.view(editor, R.id.hideFroMainScreen_checkBox)).setChecked(true);
        // The parent button opens the accounts list as a picker. Clicking Banks there returns to
        // the same editor instance, whose view must then show the chosen name.
        RefSteps.click(editor, R.id.accountParent_Btn);
        RefSteps.row(RefSteps.current(a), R.id.reference_RecycleView, "Banks", R.id.lineLayout).performClick();
        Host.idle();
        assertTrue(Host.texts(editor.getView()).contains("Banks"));
        RefSteps.click(editor, R.id.save_imageView);
        // The parent id is a generated key, so it is read back instead of being written into the
        // expected rows.
        String banks = RefSteps.rows("select _id from ref_Accounts where name = 'Banks'").get(0).get(0);
        // Banks has the group flag, Card points at Banks and carries the hide flag, Cash has the
        // 200 balance, and Wallet is unchanged.
        assertEquals(Arrays.asList(
                Arrays.asList("Banks", "", "1", "0", "0", "0"),
                Arrays.asList("Card", banks, "0", "0", "0", "1"),
                Arrays.asList("Cash", "", "0", "200", "0", "0"),
                Arrays.asList("Wallet", "", "0", "0", "0", "0")), RefSteps.rows(ACCOUNTS));

        MainScreenFragment main = RefSteps.home(a);
        // Waiting for Cash first makes sure the main screen has loaded, so Card's absence is
        // checked on a loaded screen.
        Host.until(() -> Host.texts(main.getView()).contains("Cash"), 5000);
        assertFalse(Host.texts(main.getView()).contains("Card"));

        list = RefSteps.open(a, R.id.nav_accounts);
        // Deletion goes through the row's long-press menu. The toast confirms it, and the list
        // drops the row once it reloads.
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Cash", R.id.lineLayout), a.getString(R.string.delete));
        assertEquals("Item deleted", ShadowToast.getTextOfLatestToast());
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> !rows.contains("Cash"));
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Wallet", R.id.lineLayout), a.getString(R.string.delete));
        // Cash, which has transactions, is kept with its deleted flag set, while Wallet has no row
        // left at all.
        assertEquals(Arrays.asList(
                Arrays.asList("Banks", "", "1", "0", "0", "0"),
                Arrays.asList("Card", banks, "0", "0", "0", "1"),
                Arrays.asList("Cash", "", "0", "200", "1", "0")), RefSteps.rows(ACCOUNTS));
        // Only Banks is listed: Card, its child, is not shown at the top level, and the group
        // itself shows $0.
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Banks", "$0")));

        // a new balance entered before the parent picker is kept through the pick and saved
        RefSteps.row(list, R.id.reference_RecycleView, "Banks", R.id.lineLayout).performClick();
        // Clicking the group Banks opens a list of its children, where Card is clicked to open its
        // editor.
        RefSteps.row(RefSteps.current(a), R.id.reference_RecycleView, "Card", R.id.lineLayout).performClick();
        editor = RefSteps.current(a);
        RefSteps.click(editor, R.id.accountAmount_editText);
        RefSteps.calculator(a, "75");
        RefSteps.click(editor, R.id.accountParent_Btn);
        RefSteps.row(RefSteps.current(a), R.id.reference_RecycleView, "Banks", R.id.lineLayout).performClick();
        Host.idle();
        RefSteps.click(editor, R.id.save_imageView);
        assertEquals(Arrays.asList(Arrays.asList(banks, "75")), RefSteps.rows("select parent_id, value from ref_Accounts where name = 'Card'"));
        // Card's balance was 0, so the 75 is stored as a single type 5 entry of 75 - 0 = 75, and
        // no type 4 opening entry is added.
        assertEquals(Arrays.asList(Arrays.asList("5", "75")),
                RefSteps.rows("select t.transaction_type_id, t.amount from doc_transaction t join ref_Accounts a on a._id = t.account_id where a.name = 'Card'"));
    }

    @Test
    public void categoriesTabsChildUnderGroupEditAndDelete() {
        MainActivity a = HomeSteps.startWithCurrency("USD");
        Fragment list = RefSteps.open(a, R.id.nav_categories);
        // Each tab selection reloads the same list, so each check waits for the new contents.
        // Index 1 must list exactly four names, while index 2 is checked only for three of its
        // names and for Salary being gone.
        TabLayout tabs = a.findViewById(R.id.tabsCategoryType);
        tabs.getTabAt(1).select();
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Bonus", "Business income", "Gifts received", "Salary")));
        tabs.getTabAt(2).select();
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.containsAll(Arrays.asList("Car", "Home", "Utilities")) && !rows.contains("Salary"));

        // Category rows are clicked on relLayout, not on lineLayout as in the account and agent
        // lists. Clicking the group Car opens its children.
        RefSteps.row(list, R.id.reference_RecycleView, "Car", R.id.relLayout).performClick();
        list = RefSteps.current(a);
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Car repair", "Fines", "Fuel")));
        RefSteps.click(list, R.id.add_fabView);
        Fragment editor = RefSteps.current(a);
        RefSteps.click(editor, R.id.save_imageView);
        assertEquals("Name", ShadowToast.getTextOfLatestToast());
        RefSteps.type(editor, R.id.categoryName_editText, "Parking");
        RefSteps.click(editor, R.id.save_imageView);
        // The self-join to the parent row checks that Parking was saved under Car as a non-group
        // with transaction type 2. Without a parent the join yields no row, and the equality
        // fails.
        assertEquals(Arrays.asList(Arrays.asList("Parking", "Car", "0", "2")),
                RefSteps.rows("select c.name, p.name, c.is_group, c.transaction_type_id from ref_Categories c join ref_Categories p on p._id = c.parent_id where c.name = 'Parking'"));

        list = RefSteps.current(a);
        // The context menu's change item edits the existing row, so renaming it to Tolls updates
        // that row, and the sorted list puts it last.
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Parking", R.id.relLayout), a.getString(R.string.change));
        editor = RefSteps.current(a);
        RefSteps.type(editor, R.id.categoryName_editText, "Tolls");
        RefSteps.click(editor, R.id.save_imageView);
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Car repair", "Fines", "Fuel", "Tolls")));

        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Tolls", R.id.relLayout), a.getString(R.string.delete));
        assertEquals("Category deleted", ShadowToast.getTextOfLatestToast());
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Car repair", "Fines", "Fuel")));
        // The query excludes only rows whose deleted flag is clear, so it passes whether the rows
        // are removed or flagged, and it covers the old name Parking too.
        assertTrue(RefSteps.rows("select * from ref_Categories where name in ('Parking', 'Tolls') and deleted = 0").isEmpty());
    }

    @Test
    public void agentsFromTheDebtScreenAfterTheFreeGoldWeek() {
        MainActivity a = HomeSteps.startWithCurrency("USD");
        // The free gold offer on the subscriptions screen is taken before the debt screen is
        // opened.
        RefSteps.click(RefSteps.open(a, R.id.nav_subscriptions), R.id.gold_free_BTN);
        RefSteps.click(RefSteps.open(a, R.id.nav_debts), R.id.add_fabView);
        // RefSteps.current is generic, so the current fragment is assigned straight to its
        // expected type; a different fragment fails with a ClassCastException.
        DebtFragment debt = RefSteps.current(a);
        // The agent field opens the agents list, which is used here both for editing agents and
        // for picking one for the debt.
        RefSteps.click(debt, R.id.agent_textView);
        AgentsListFragment agents = RefSteps.current(a);

        RefSteps.click(agents, R.id.add_fabView);
        Fragment editor = RefSteps.current(a);
        RefSteps.click(editor, R.id.save_imageView);
        assertEquals("Name", ShadowToast.getTextOfLatestToast());
        RefSteps.type(editor, R.id.name_editText, "Alice");
        RefSteps.click(editor, R.id.save_imageView);
        RefSteps.click(agents, R.id.add_fabView);
        editor = RefSteps.current(a);
        RefSteps.type(editor, R.id.name_editText, "Bob");
        RefSteps.click(editor, R.id.save_imageView);
        RefSteps.awaitRows(agents, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Alice", "Bob")));

        RefSteps.contextMenu(RefSteps.row(agents, R.id.reference_RecycleView, "Alice", R.id.lineLayout), a.getString(R.string.change));
        editor = RefSteps.current(a);
        RefSteps.type(editor, R.id.name_editText, "Alicia");
        RefSteps.click(editor, R.id.save_imageView);
        RefSteps.contextMenu(RefSteps.row(agents, R.id.reference_RecycleView, "Bob", R.id.lineLayout), a.getString(R.string.delete));
        RefSteps.awaitRows(agents, R.id.reference_RecycleView, rows -> rows.equals(Arrays.asList("Alicia")));
        // With no filter on the deleted flag, a single row shows that the rename updated Alice in
        // place and that Bob's row is gone from the table.
        assertEquals(Arrays.asList(Arrays.asList("Alicia")), RefSteps.rows("select name from ref_Agent"));

        // picked for the debt, which is then saved: an agent a debt names stays on delete
        RefSteps.row(agents, R.id.reference_RecycleView, "Alicia", R.id.lineLayout).performClick();
        // Picking Alicia returns to the debt form, which must now show her name.
        assertTrue(Host.texts(RefSteps.current(a).getView()).contains("Alicia"));
        RefSteps.click(debt, R.id.account_textView);
        RefSteps.row(RefSteps.current(a), R.id.reference_RecycleView, "Wallet", R.id.lineLayout).performClick();
        RefSteps.click(RefSteps.current(a), R.id.amount_textView);
        RefSteps.calculator(a, "40");
        // The debt is saved through the activity's options menu, clicked through the Robolectric
        // shadow.
        shadowOf(a).clickMenuItem(R.id.menu_item_save);
        assertEquals(1, RefSteps.rows("select * from doc_Debt d join ref_Agent g on g._id = d.agent_id where g.name = 'Alicia'").size());
        // A fresh debt form is opened only to reach the agents list again.
        RefSteps.click(RefSteps.open(a, R.id.nav_debts), R.id.add_fabView);
        RefSteps.click(RefSteps.current(a), R.id.agent_textView);
        agents = RefSteps.current(a);
        RefSteps.contextMenu(RefSteps.row(agents, R.id.reference_RecycleView, "Alicia", R.id.lineLayout), a.getString(R.string.delete));
        // The unfiltered query proves only that Alicia's row still exists; it does not check her
        // deleted flag.
        assertEquals(Arrays.asList(Arrays.asList("Alicia")), RefSteps.rows("select name from ref_Agent"));
    }

    @Test
    public void pickedPngBecomesAnAccountIconAndIsDeleted() throws Exception {
        MainActivity a = HomeSteps.startWithCurrency("USD");
        AccountsListFragment list = RefSteps.open(a, R.id.nav_accounts);
        RefSteps.row(list, R.id.reference_RecycleView, "Wallet", R.id.lineLayout).performClick();
        Fragment editor = RefSteps.current(a);
        RefSteps.click(editor, R.id.account_imageView);
        Fragment images = RefSteps.current(a);
        GridView grid = RefSteps.view(images, R.id.gridImages);
        // The count is taken before any custom icon exists. A picked icon is appended after the
        // built-in ones, so position builtIn is the first custom cell.
        int builtIn = grid.getCount();
        // The icon directory must already exist and be empty: File.list returns null for a missing
        // directory, which the empty-array assertions below would reject.
        File icons = new File(CommonUtils.getIconPath());

        RefSteps.click(images, R.id.add_fabView);
        // The add button starts a pick of a PNG for result. Its intent is read from the shadow so
        // that the result can be delivered by hand.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/png", pick.intent.getType());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[0], icons.list());

        RefSteps.click(images, R.id.add_fabView);
        pick = shadowOf(a).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The content resolver shadow serves the test resource for the picked URI, so the app
        // reads real PNG bytes when it opens that URI.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked,
                () -> ReferenceDataTest.class.getResourceAsStream("/picked-icon.png"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Host.idle();
        String[] files = icons.list();
        assertEquals(1, files.length);
        // Exactly one file is written, named with the acc_ prefix and the .png suffix, and its
        // bytes must equal the picked resource byte for byte.
        assertTrue(files[0].startsWith("acc_") && files[0].endsWith(".png"));
        try (java.io.InputStream png = ReferenceDataTest.class.getResourceAsStream("/picked-icon.png")) {
            assertArrayEquals(png.readAllBytes(), java.nio.file.Files.readAllBytes(new File(icons, files[0]).toPath()));
        }
        assertEquals(builtIn + 1, grid.getCount());
        // The grid's child views exist only after layout, so it is laid out before a cell is read.
        RefSteps.laidOut(images, R.id.gridImages);
        // The new cell must hold a BitmapDrawable 16 pixels wide; any other drawable type makes
        // the casts fail.
        assertEquals(16, ((android.graphics.drawable.BitmapDrawable) ((ImageView) grid.getChildAt(builtIn)
                .findViewById(R.id.img_imageView)).getDrawable()).getBitmap().getWidth());

        grid.performItemClick(grid.getChildAt(builtIn), builtIn, 0);
        editor = RefSteps.current(a);
        RefSteps.click(editor, R.id.save_imageView);
        // The image column holds the bare file name as File.list returns it, not a full path.
        assertEquals(Arrays.asList(Arrays.asList(files[0])), RefSteps.rows("select image from ref_Accounts where name = 'Wallet'"));

        list = RefSteps.current(a);
        RefSteps.row(list, R.id.reference_RecycleView, "Wallet", R.id.lineLayout).performClick();
        RefSteps.click(RefSteps.current(a), R.id.account_imageView);
        images = RefSteps.current(a);
        // Reopening the icon screen gives a new fragment, so its grid is fetched and laid out
        // again.
        grid = (GridView) RefSteps.laidOut(images, R.id.gridImages);
        RefSteps.contextMenu(grid.getChildAt(builtIn), a.getString(R.string.delete));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Deleting through the context menu removes the file from disk and the cell from the grid,
        // which leaves the built-in count.
        assertArrayEquals(new String[0], icons.list());
        assertEquals(builtIn, grid.getCount());
    }
}
