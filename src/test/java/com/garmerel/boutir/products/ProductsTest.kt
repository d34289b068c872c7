/*
 * Covers the product screens against the stub data in the data override. It tests importing from a
 * parent group's store, connecting and disconnecting Instagram, the product tab and its status
 * filter, editing a product, and creating categories. The first account owns one product built
 * from the candle JSON, one category and an Instagram setup; the second account belongs to the
 * brandx group, which offers one product. Views are reached by id, by their text through tapRow,
 * or inside the latest dialog. Each test then checks what the server recorded, using posted where
 * a path is also read with GET.
 */
package com.garmerel.boutir.products

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.product.EditProductNewActivity
import com.garmerel.boutir.activity.product.InstagramOauthActivity
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.ProductListFragment
import com.garmerel.boutir.activity.product.category.CategoryManagerActivity
import com.garmerel.boutir.activity.product.category.widget.CategoryHeaderActionView
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.widget.NToolbar
import com.google.gson.Gson
import com.garmerel.boutir.activity.product.InstagramSettingActivity
import com.garmerel.boutir.activity.product.MultiSelectParentProductActivity
import com.garmerel.boutir.activity.product.ParentProductFilterNewActivity
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.custom.InfoEditTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 5-9: products, the product editor, import from the parent store, Instagram, categories. */
class ProductsTest : AppTest() {

    /** Amy's shop has a product, a category and an Instagram login page; Zoe's shop belongs to the group "brandx". */
    override val data: String? = """
        {"accounts": [
          {"email": "amy@example.com", "password": "secret1", "plan": "free",
           "store": {"store_username": "amysshop", "store_full_name": "Amy's Shop", "currency": "HKD",
                     "iso3166_1_alpha_2": "HK", "country_code": "852", "language": "en"},
           "products": [$candle],
           "product_categories": [{"id": "cat1", "name": "Candles", "is_visible": true, "children": []}],
           "instagram": {"username": "", "url": "https://login.example/ig", "redirect_uri": "https://amysshop.example/ig",
                         "oauth_username": "amy.candles"}},
          {"email": "zoe@example.com", "password": "secret2", "plan": "free",
           "store": {"store_username": "zoesshop", "currency": "HKD", "language": "en", "groups": ["brandx"]}}],
         "groups": {"brandx": {
           "categories": [{"key": "bags", "name": "Bags", "num_products": 1}],
           "price_range_filters": [{"min": 0, "max": 100, "name": "0 - 100"}],
           "products": [{"item_id": "g1", "item_title": "Tote bag", "item_currency": "HKD", "status": "1",
                         "item_photos": [], "category_ids": ["bags"],
                         "item_options": [{"id": "g1-default", "option_original_price": 80.0, "option_price": 80.0, "option_quantity": 5}]}]}}}
    """.trimIndent()

    /**
     * Declared as a getter with no backing field, so the data initializer above can interpolate it
     * even though it is declared later. The editing test parses the same JSON into a ProductModel.
     */
    private val candle: String get() = """{"item_id": "p1", "item_title": "Candle", "item_currency": "HKD", "status": "1",
        "item_url": "https://amysshop.example/p1", "item_photos": ["https://img.example/p1.png"], "category_ids": [], "rank": "",
        "item_options": [{"id": "p1-default", "option_original_price": 50.0, "option_price": 50.0, "option_quantity": 3}]}"""

    /**
     * Clicks, then idles, so the click's queued work has run before the next check.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Returns the latest MaterialDialog only while it is showing.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /** Taps the list row that shows [text]. */
    private fun Activity.tapRow(text: String) {
        // A depth-first search that returns the first TextView whose whole text equals text;
        // partial matches do not count.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Fails with the missing text named, rather than failing later on a null.
        var row = find(window.decorView) ?: error("no row '$text'")
        // Climbs from the text to the RecyclerView's direct child, so the click goes to the row
        // itself. The text must sit inside a RecyclerView; otherwise the climb ends at a parent
        // that is not a View and the cast throws.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
    }

    /**
     * Returns the latest POST to the path, skipping the GETs that screens make to load the same
     * resource; it is null if there was none.
     */
    private fun posted(path: String) = server.requests(path).lastOrNull { it.method == "POST" }

    @Test
    fun productsPickedFromTheParentStoreAreImported() {
        login("zoe@example.com", "secret2")
        // Position 0 picks the first parent group the account belongs to, which is brandx for the
        // second account.
        val filter = launch(ParentProductFilterNewActivity::class.java, Intent().putExtra("Parent Position", 0)).get()
        // Category labels are matched by prefix, since more text may follow the name.
        waitFor { texts(filter.window.decorView).any { it.startsWith("Bags") } }
        // The group name is sent as a path parameter of the categories request.
        assertEquals("brandx", server.lastRequest("groups/{groupName}/categories").pathParam("groupName"))

        filter.tap(R.id.doneButton)
        val list = next(filter, MultiSelectParentProductActivity::class.java)
        waitFor { texts(list.window.decorView).contains("Tote bag") }
        // Picking the row is what enables the import button; the test below shows that it starts
        // disabled.
        list.tapRow("Tote bag")
        list.tap(R.id.importView)
        waitFor { server.lastRequest("add_items_from_group") != null }
        // The chosen ids go in itemids, and the store then holds exactly one product for the
        // account.
        assertEquals("g1", server.lastRequest("add_items_from_group").param("itemids"))
        assertEquals(1, server.store().accountByEmail("zoe@example.com").partArray("products").size())
    }

    @Test
    fun connectingInstagramSendsTheCodeOfTheLoginPage() {
        login()
        val setting = launch(InstagramSettingActivity::class.java).get()
        // Connecting waits until the settings have loaded and the title is filled in.
        waitFor { setting.findViewById<TextView>(R.id.instagramTitleView).text.isNotEmpty() }
        setting.tap(R.id.connectButton)
        val oauth = next(setting, InstagramOauthActivity::class.java)
        // The oauth screen adds its WebView as the first child of containerView.
        val web = oauth.findViewById<LinearLayout>(R.id.containerView).getChildAt(0) as WebView
        // The WebView first opens the login URL taken from the stored Instagram settings.
        waitFor { shadowOf(web).lastLoadedUrl == "https://login.example/ig" }

        // The Instagram login page redirects to the shop's redirect URI with a code.
        val redirect = Uri.parse("https://amysshop.example/ig?code=abc&state=s1")
        // Calls the client directly with a built redirect request; true means the app handled the
        // URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(redirect)))
        // The loading dialog shows first; the success dialog (with its done button) follows the answer.
        waitFor { dialog()?.view?.findViewById<View>(R.id.doneButton) != null }
        // The code taken from the redirect is sent in a POST as a query parameter.
        val sent = server.lastRequest("instagram/oauth")
        assertEquals("POST", sent.method)
        assertEquals("abc", sent.query("code"))
        // After the answer, the stub store records the oauth username on the account.
        assertEquals("amy.candles", server.store().accountByEmail("amy@example.com").partObject("instagram").get("username").asString)
    }

    @Test
    fun theProductTabListsTheProductsAndFiltersThemByStatus() {
        login()
        val home = launch(HomeActivity::class.java).get()
        idle()
        // Clears the what's-new start, so the next recorded start from home is the filter screen.
        shadowOf(home).clearNextStartedActivities()
        // The home page opens its what's-new screen first; the product tab loads when it is tapped.
        home.findViewById<SmartTabLayout>(R.id.view_pager_tab).getTabAt(2).performClick()
        // Page 2 holds the products, and its list is requested only once the tab is tapped.
        waitFor { server.lastRequest("get_account_items") != null }
        val tab = home.supportFragmentManager.fragments.first { it is ProductListFragment }.requireView()
        waitFor { texts(tab).contains("Candle") }

        tab.findViewById<View>(R.id.filterButton).performClick()
        val filter = next(home, ProductFilterActivity::class.java)
        waitFor { texts(filter.window.decorView).contains("Unpublished") }
        filter.tapRow("Unpublished")
        filter.tap(R.id.doneButton)
        // Choosing Unpublished reloads the list with status=unpublished, after which the candle
        // drops out of it.
        waitFor { server.lastRequest("get_account_items").query("status") == "unpublished" }
        waitFor { !texts(tab).contains("Candle") }
    }

    @Test
    fun editingAProductSendsTheNewNameAndPrice() {
        login()
        // The editor receives a ProductModel parsed from the same JSON the store holds.
        val product = Gson().fromJson(candle, ProductModel::class.java)
        val editor = launch(EditProductNewActivity::class.java, Intent().putExtra("EXTRA_PRODUCT_DESCRIPTION", product)).get()
        // Waits for the options to load; the later check tells the save apart from this load by
        // its POST method.
        waitFor { server.lastRequest("items/{itemId}/item_options") != null }
        editor.findViewById<InfoEditTextView>(R.id.productNameView).setContent("Big candle")
        editor.findViewById<InfoEditTextView>(R.id.priceView).setContent("60")
        editor.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        waitFor { server.lastRequest("items/{itemId}/item_options")?.method == "POST" }
        assertEquals("Big candle", server.lastRequest("edit_selling_item").param("item_title"))
        // The typed price is sent as original_price of the first input; 0.0 is the allowed delta
        // for comparing the doubles.
        assertEquals(60.0, server.lastRequest("items/{itemId}/item_options").jsonObject().getAsJsonArray("inputs")[0].asJsonObject.get("original_price").asDouble, 0.0)
    }

    @Test
    fun aNewCategoryIsCreatedFromTheCategoryManager() {
        login()
        val manager = launch(CategoryManagerActivity::class.java).get()
        // Waits for the category list to load, which is a GET on the same path as the create.
        waitFor { server.lastRequest("product_categories") != null }
        manager.findViewById<CategoryHeaderActionView>(R.id.headerActionView).getCreateView().performClick()
        idle()
        // The create button opens a dialog holding the name input; !! fails the test if none
        // appeared.
        val create = dialog()!!
        create.view.findViewById<CategoryInputView>(R.id.categoryInputView).getEditTextView().setText("Gifts")
        create.view.findViewById<View>(R.id.confirmButton).performClick()
        // posted is used because the earlier GET on product_categories is already recorded.
        waitFor { posted("product_categories") != null }
        assertEquals("Gifts", posted("product_categories")!!.param("name"))
        // The new category then appears in the manager's list.
        waitFor { texts(manager.window.decorView).contains("Gifts") }
    }

    // ---- rules and error paths

    @Test
    fun nothingIsImportedBeforeAProductIsPicked() {
        login("zoe@example.com", "secret2")
        val intent = Intent().putExtra("EXTRA_GROUP_NAME", "brandx")
        val list = launch(MultiSelectParentProductActivity::class.java, intent).get()
        waitFor { texts(list.window.decorView).contains("Tote bag") }
        // With nothing picked, the import button starts disabled, and tapping it anyway sends
        // nothing.
        assertFalse(list.findViewById<View>(R.id.importView).isEnabled)
        list.tap(R.id.importView)
        assertNull(server.lastRequest("add_items_from_group"))
    }

    @Test
    fun disconnectingInstagramAsksFirst() {
        // A username is written into the store before login, so the settings screen shows a linked
        // account.
        server.store().accountByEmail("amy@example.com").partObject("instagram").addProperty("username", "amy.candles")
        login()
        val setting = launch(InstagramSettingActivity::class.java).get()
        waitFor { setting.findViewById<InfoEditTextView>(R.id.instagramAccountView).content == "amy.candles" }
        setting.tap(R.id.disconnectButton)
        dialog()!!.view.findViewById<View>(R.id.cancelButton).performClick()
        idle()
        // Cancelling sends nothing, so the latest oauth request is still the GET that loaded the
        // settings.
        assertEquals("GET", server.lastRequest("instagram/oauth").method)

        setting.tap(R.id.disconnectButton)
        dialog()!!.view.findViewById<View>(R.id.disconnectButton).performClick()
        // Confirming in the dialog sends a DELETE to the same oauth path.
        waitFor { server.lastRequest("instagram/oauth").method == "DELETE" }
    }

    @Test
    fun aProductWithoutAPhotoIsNotSaved() {
        login()
        // Launched without a product extra, so the editor starts on a new product with no photo.
        val editor = launch(EditProductNewActivity::class.java).get()
        editor.findViewById<InfoEditTextView>(R.id.productNameView).setContent("Candle")
        editor.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        assertNull(server.lastRequest("add_selling_item"))
        // A warning dialog is shown in place of the add request.
        assertTrue(dialog() != null)
    }

    @Test
    fun aCategoryNameUsedAlreadyIsRefused() {
        login()
        val manager = launch(CategoryManagerActivity::class.java).get()
        waitFor { texts(manager.window.decorView).contains("Candles") }
        manager.findViewById<CategoryHeaderActionView>(R.id.headerActionView).getCreateView().performClick()
        idle()
        val create = dialog()!!
        // Candles already exists among the stored categories, so the dialog shows its error hint
        // and posts nothing.
        create.view.findViewById<CategoryInputView>(R.id.categoryInputView).getEditTextView().setText("Candles")
        create.view.findViewById<View>(R.id.confirmButton).performClick()
        waitFor { create.view.findViewById<View>(R.id.errorHint).visibility == View.VISIBLE }
        assertNull(posted("product_categories"))
    }

    /**
     * A minimal WebResourceRequest for a main-frame GET redirect with no gesture and no headers,
     * passed to shouldOverrideUrlLoading as if from the login page.
     */
    private fun request(uri: Uri) = object : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
