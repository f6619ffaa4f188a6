/*
 * Lists three in-app products, shows their store prices, and turns each purchase into an increase
 * of a fan count stored in shared preferences. onCreate sets up the billing helper, which on
 * success queries inventory for the three product ids; the inventory listener fills prices and
 * credits and consumes any purchase still owned. A row's buy button goes through the Billing
 * callback and the handler to requestBilling, whose result arrives via onActivityResult at the
 * purchase listener, which credits the fans, consumes the item and shows a dialog that closes the
 * screen. productMap, keyed by Product, is shared by the listeners and the list.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.pr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Advertise;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.IabHelper;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.IabResult;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.Inventory;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.Purchase;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.SkuDetails;

/**
 * 追加コンテンツ画面を表示するアクティビティクラスです.<br />
 * 
 */
public class AdvertiseActivity extends BaseFragmentActivity {
    
    // BASE64でエンコードされたパブリックキーを設定してください
    private static final String BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Request code handed to launchPurchaseFlow; onActivityResult passes every result to the
     * helper, which picks out its own.
     */
    private static final int REQUEST_PURCHASE = 256;
    private IabHelper mBillingHelper;
    /**
     * Created along with the activity, so posted runnables run on the thread that built it, where
     * the views can be touched.
     */
    private Handler handler = new Handler();
    private AdvertiseListAdapter adapter;
    private ListView advertiseList;
    /** 
     * 商品ID管理のenum
     *
     */
    private enum Product {
        /**
         * resourceNo is passed to Advertise, and id is the store product id used to look up
         * details, owned purchases and purchase results.
         */
        Janken(1, "lonlyjanken"),
        Election(2, "lonlyelection"),
        Draft(3, "lonlydraft");
        final int resourceNo;
        final String id;
        Product(int no, String id) {
            resourceNo = no;
            this.id = id;
        }
    }
    
    /**
     * Filled by initItems with one Advertise per Product; HashMap order is not fixed, which is why
     * onCreate sorts the values before listing them.
     */
    private Map<Product, Advertise> productMap = new HashMap<AdvertiseActivity.Product, Advertise>(4);
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // On a failed or empty query prices stay unset and nothing is credited.
            if (result == null || result.isFailure() || inv == null) {
                return;
            }
            SharedPreferences pref = getSharedPreferences(PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // Credits from every product still owned are summed into one value and written once
            // after the loop; e.g. a stored 3 plus an owned product whose getNum is 2 saves 5.
            int fans = pref.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0);
            for (Product product : Product.values()) {
                SkuDetails details = inv.getSkuDetails(product.id);
                Advertise advertise = productMap.get(product);
                advertise.setValue(details.getPrice());
                
                if (inv.hasPurchase(product.id)) {
                    fans += advertise.getNum();
                    // Consuming lets the same product be bought again; the consume listener does
                    // nothing with the outcome.
                    mBillingHelper.consumeAsync(inv.getPurchase(product.id), mConsumeFinishedListener);
                }
            }
            
            edit.putInt(PreferenceKey.NUM_50FAN_ON_STAGE, fans).commit();
                    
            // The list refresh is posted to the handler so it runs on the handler's thread rather
            // than inside the billing callback.
            handler.post(new Runnable() {
                        
                @Override
                public void run() {
                    // 商品一覧を再描画
                    adapter.notifyDataSetChanged();
                    advertiseList.invalidate();
                }});
            
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
         // 購入画面中に中断した場合(キャンセル時など)
            if (info == null || info.getSku() == null) {
                return;
            }
            // 購入処理または署名検証に失敗した場合
            if (result == null || result.isFailure()) {
                return;
            }
            
            SharedPreferences pref = getSharedPreferences(PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Only the product whose id equals the purchased sku logs a buy event and adds its
            // getNum to the count; an unmatched sku leaves the count unchanged but is still
            // consumed and confirmed.
            int fans = pref.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0);
            for (Product product : Product.values()) {
                if (product.id.equals(info.getSku())) {
                    sendAnalyticsEvent(CATEGORY_BUY_ITEM, "PR", info.getSku(), 0L);
                    fans += productMap.get(product).getNum();
                }
            }
            
            // 購入したアイテムをすぐに消費する
            mBillingHelper.consumeAsync(info, mConsumeFinishedListener);
            // The new count is saved without waiting for consumption to finish.
            pref.edit().putInt(PreferenceKey.NUM_50FAN_ON_STAGE, fans).commit();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            PurchasedFragmentDialog dialog = new PurchasedFragmentDialog();
            ft.add(dialog, "purchased_dialog");
            // Allowing state loss lets the dialog be added even when the result arrives after the
            // activity's state was saved.
            ft.commitAllowingStateLoss();
        }
    };
    
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        }
    };
    
    /**
     * 購入完了画面のダイアログ
     *
     */
    @SuppressLint("ValidFragment")
    class PurchasedFragmentDialog extends DialogFragment {
        /**
         * The ValidFragment suppressions cover this being a non-static inner class with a public
         * no-argument constructor.
         */
        @SuppressLint("ValidFragment")
        public PurchasedFragmentDialog() {
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.pr_confirm_dialog_title));
            builder.setMessage(R.string.pr_purchased_otaku);
            builder.setPositiveButton(R.string.pr_confirm, new DialogInterface.OnClickListener() {
                    
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming closes both the dialog and the activity behind it.
                    dismiss();
                    getActivity().finish();
                }
            });
            return builder.create();
        }
    }
       
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise);
        mBillingHelper = new IabHelper(this, BILLING_PUBLIC_KEY);
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
            @Override
            public void onIabSetupFinished(IabResult result) {
                // 失敗時
                if (result.isFailure()) {
                    // On setup failure no inventory is queried, so no price is filled and no owned
                    // purchase is credited.
                    return;
                }

                // Every Product id is queried with details requested (true), which the inventory
                // listener needs to read prices.
                List<String> skus = new ArrayList<String>();
                for (Product product : Product.values()) {
                    skus.add(product.id);
                }

                // 在庫確認処理
                mBillingHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
            }
        });
        
        Button backButton = (Button) findViewById(R.id.pr_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // initItems must fill productMap before its values are copied into the list below.
        initItems();
        advertiseList = (ListView) findViewById(R.id.pr_list);
        List<Advertise> list = new ArrayList<Advertise>();
        list.addAll(productMap.values());
        // Sorting gives a fixed row order despite the map's unordered values.
        Collections.sort(list, new Advertise.AdvertiseComparator());
        adapter = new AdvertiseListAdapter(this, list, new Billing() {
            
            @Override
            public void buyItem(final String productId) {
                // Posting defers the purchase flow until the current click handling has returned.
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        requestBilling(productId);
                    }
                });
            }
        });
        advertiseList.setAdapter(adapter);
    }
    
    /**
     * ListViewのアイテムを初期化します.
     */
    private void initItems() {
        for (Product product : Product.values()) {
            productMap.put(product, new Advertise(this, product.resourceNo, product.id));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper takes results for its own purchase request; any other result goes to the
        // default handling.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
        }
        mBillingHelper = null;
    }

    private void requestBilling(String productId) {
        try {
            // The id comes from a row's Advertise; an IllegalStateException from the helper
            // becomes a long error toast instead of ending the activity.
            mBillingHelper.launchPurchaseFlow(this, productId, REQUEST_PURCHASE, mPurchaseFinishedListener);
        } catch (IllegalStateException e) {
            Toast.makeText(this, R.string.pr_message_error_failed, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 空のBundleを保存しないための回避策
        if (outState.isEmpty()) {
            // The flag is added only when nothing else was saved, so the stored bundle is never
            // empty.
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }
    
    /**
     * 購入イベント用のインタフェースです.
     */
    public interface Billing {
        /**
         * アイテムの購入イベントです.<br />
         *
         * @param productId プロダクトID
         */
        void buyItem(String productId);
    }
}
