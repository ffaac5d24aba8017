/*
 * Runs an upgrade screen that sells a one-time license and three consumable packs through Google
 * Play Billing, using a lifecycle-aware billing helper taken from the application object. A click
 * picks a SKU, and startPurchase records it in buyingSku, queries its details and launches the
 * billing flow. Results come back through the purchaseUpdateEvent observer registered in onCreate.
 * A validated license purchase stores an encrypted marker in default shared preferences and
 * disables the buy button, while a validated pack purchase is consumed and consumeListener credits
 * playbacks and downloads by SKU. The static consumePurchase carries the purchase from the
 * observer to the listener, so it must be set before consumeNow is called.
 */
package amo.castie.app;

import amo.billing.BillingClientLifecycle;
import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class amoUpgrade extends AppCompatActivity implements View.OnClickListener {
  String logTag = "amoUpgrade";
  Boolean isPaid = false;
  private Context context;
  /**
   * Built in onCreate from the stored credentials and install token; it is the plaintext encrypted
   * and saved when the license purchase validates.
   */
  private String licenseKey = "";
  private Button buyButton;
  private Button buyPbpButton;
  private TextView pbpText;
  private TextView pbp1Text;
  private TextView pbp2Text;
  private int pbpCredits = 0;
  private Button buyPbp1Button;
  private Button buyPbp2Button;
  private int downloadCredits = 0;
  /**
   * Set by startPurchase before the billing flow opens; the purchase observer acts only on
   * purchases whose first SKU equals this value.
   */
  public String buyingSku = "";
  FAHelper faHelper;
  private BillingClientLifecycle billingLifecycle;
  /**
   * Static, so the consume callback can read which purchase was consumed; the observer assigns it
   * before each consumeNow call.
   */
  public static Purchase consumePurchase;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.billing);
    context = this;

    faHelper = new FAHelper("CastieUpgrade", this);
    if (faHelper != null) {
      faHelper.trackPageView("/CastieUpgrade" + Constants.castieVer);
    }
    buyButton = (Button) findViewById(R.id.buy_button);
    buyButton.setOnClickListener(this);
    buyPbpButton = (Button) findViewById(R.id.buy_pbp);
    buyPbpButton.setVisibility(View.VISIBLE);
    buyPbpButton.setOnClickListener(this);
    pbpText = (TextView) findViewById(R.id.txt_pbp);
    pbpText.setOnClickListener(this);
    pbp1Text = (TextView) findViewById(R.id.txt_pbp1);
    pbp1Text.setOnClickListener(this);
    pbp2Text = (TextView) findViewById(R.id.txt_pbp2);
    pbp2Text.setOnClickListener(this);

    buyPbp1Button = (Button) findViewById(R.id.buy_pbp1);
    buyPbp1Button.setVisibility(View.VISIBLE);
    buyPbp1Button.setOnClickListener(this);
    buyPbp2Button = (Button) findViewById(R.id.buy_pbp2);
    buyPbp2Button.setOnClickListener(this);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    String installToken = prefs.getString("installToken", "");

    // If no install token was saved, the empty default leaves the key as the credentials alone.
    licenseKey = Utils.getCredentials() + installToken;

    // The cast requires the application to be a CastieLoader; adding the helper as an observer
    // ties its billing connection to this activity's lifecycle.
    billingLifecycle = ((CastieLoader) getApplication()).getBillingClientLifecycle();
    getLifecycle().addObserver(billingLifecycle);

    billingLifecycle.purchaseUpdateEvent.observe(this, purchases -> {
      if (purchases != null) {
        Purchase fPandpUdp = null;
        Purchase fPdlp = null;
        Purchase fPpbp = null;
        boolean acknowledged = false;
        for (Purchase purchase : purchases) {
          // Only the first SKU of each purchase is examined, so a multi-SKU purchase is routed by
          // that one.
          String inSku = purchase.getSkus().get(0);
          if (buyingSku.equals(inSku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            consumePurchase = purchase;
            // Unacknowledged purchases are acknowledged here regardless of SKU, before any
            // validation below.
            if (!purchase.isAcknowledged()) {
              billingLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
            }
            // The three pack SKUs share one branch that records the purchase in its own local, and
            // the license has its own branch.
            switch (inSku) {
              case "castie_pandudp":
              case "castie_pdlp":
              case "castie_ppbp":
                if (inSku.equals("castie_pandudp"))
                  fPandpUdp = purchase;
                if (inSku.equals("castie_pdlp"))
                  fPdlp = purchase;
                if (inSku.equals("castie_ppbp"))
                  fPpbp = purchase;
                // The outer check already required PURCHASED, so the else branch is not reached
                // here and acknowledged takes the validator's result.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                  acknowledged = Utils.randomPurchaseValidatorB(purchase);
                } else {
                  acknowledged = false;
                }
                break;
              case "castie_license":
                isPaid = ((purchase != null) && Utils.randomPurchaseValidatorB(purchase));
                if (Constants.isDebug)
                  Log.d(logTag, "X " + (isPaid ? "Y" : "Z"));
                if (isPaid) {
                  try {
                    String algName = "isValid";
                    // The marker is saved under amoPaid with commit, which writes synchronously;
                    // if encryption or saving throws, the exception is printed and the UI below
                    // still updates.
                    String encap = flipperCrypto.encrypt(algName, licenseKey);
                    SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putString("amoPaid", encap);
                    editor.commit();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  TextView welcprom = (TextView) findViewById(R.id.welcome);
                  welcprom.setText(getResources().getString(R.string.amoup_tu));
                  buyButton.setEnabled(false);
                  buyButton.setText(getResources().getString(R.string.amoup_pv));
                }
                break;
              default:
                break;
            }
            // A second validator decides whether to set isPaid and send analytics, for example
            // page /CastieU_castie_pdlp for a download pack.
            if (Utils.randomPurchaseValidatorG(purchase)) {
              if (Constants.isDebug)
                Log.d(logTag, "Purchase successful.");
              isPaid = true;
              if (faHelper != null) {
                faHelper.trackPageView("/CastieU_" + inSku);
              }
            }
            // Pack purchases are consumed only when validation succeeded; otherwise
            // Utils.revokePAND is called instead.
            if (fPandpUdp != null || fPpbp != null || fPdlp != null) {
              if (acknowledged) {
                // These locals persist across loop iterations, so when several are set the later
                // checks win: ppbp over pdlp over pandudp.
                Purchase fPfull = null;
                if (fPandpUdp != null)
                  fPfull = fPandpUdp;
                if (fPdlp != null)
                  fPfull = fPdlp;
                if (fPpbp != null)
                  fPfull = fPpbp;

                if (fPfull != null) {
                  ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(fPfull.getPurchaseToken()).build();
                  // Must be set before consumeNow, because consumeListener reads the SKU from this
                  // static field, not from the token it receives.
                  consumePurchase = fPfull;
                  billingLifecycle.consumeNow(fPfull, consumeParams, consumeListener);
                }
              } else {
                Utils.revokePAND();
              }
            }
          } else if (!buyingSku.equals(inSku) || purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) if (buyingSku.equals(inSku)) {
            purchase.getPurchaseState();
          }
        }
      }
    });
    setupStatusBar();
  }

  /**
   * On API 21 and later this clears translucency and paints the status bar with holocyan2; any
   * exception is swallowed and the default bar remains.
   */
  public void setupStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.holocyan2));
      } catch (Exception e) {
      }
    }
  }

  /**
   * Asynchronous: the SKU details query returns later, and buyingSku is set first so the observer
   * can match the resulting purchase; a non-OK response code is dropped without a message.
   */
  private void startPurchase(String skuToPurchase) {
    List<String> skuList = new ArrayList<>();
    skuList.add(skuToPurchase);
    buyingSku = skuToPurchase;
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    billingLifecycle.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
          // Only the first returned SkuDetails is used, since exactly one SKU was requested.
          BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
          billingLifecycle.launchBillingFlow(amoUpgrade.this, flowParams);
        } else {
          String notfound = "Purchase item not found, please try again";
          Utils.sendToast(context, notfound, Toast.LENGTH_LONG);
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (Constants.isDebug)
      Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Maps each button and its text to a SKU: buyButton to castie_license, pbp to castie_pandudp,
   * pbp1 to castie_ppbp and pbp2 to castie_pdlp.
   */
  public void onClick(View v) {
    if (v == buyButton) {
      try {
        startPurchase("castie_license");
      } catch (Exception e) {
        // Google Play Purchase is failing
        showErrorMsg();
      }
    } else if (v == buyPbpButton || v == pbpText) {
      try {
        startPurchase("castie_pandudp");
      } catch (Exception e) {
        // Google Play Purchase is failing
        showErrorMsg();
      }
    } else if (v == buyPbp1Button || v == pbp1Text) {
      try {
        startPurchase("castie_ppbp");
      } catch (Exception e) {
        // Google Play Purchase is failing
        showErrorMsg();
      }
    } else if (v == buyPbp2Button || v == pbp2Text) {
      try {
        startPurchase("castie_pdlp");
      } catch (Exception e) {
        // Google Play Purchase is failing
        showErrorMsg();
      }
    }
  }

  /**
   * Called after a consume request; on success it grants pack contents and shows a thank-you
   * message, and on failure it shows the billing error toast.
   */
  private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        try {
          int creditsCounter = 0;
          int downloadsCounter = 0;
          String sku = consumePurchase.getSkus().get(0);
          // Worked values: castie_pandudp grants 5 credits and 3 downloads, castie_ppbp grants 3
          // credits, castie_pdlp grants 5 downloads, and any other SKU grants nothing.
          if (sku.equals("castie_pandudp")) {
            creditsCounter = 5;
            downloadsCounter = 3;
          } else if (sku.equals("castie_ppbp")) {
            creditsCounter = 3;
          } else if (sku.equals("castie_pdlp")) {
            downloadsCounter = 5;
          }

          Utils.setPBPacks(creditsCounter, downloadsCounter);
          Utils.curDownloads(false, false, false, true);

          final int creditCount = creditsCounter;
          final int downloadCount = downloadsCounter;
          // The UI is touched only through runOnUiThread, since this callback is not assumed to be
          // on the main thread.
          runOnUiThread(new Runnable() {
            public void run() {
              try {
                TextView welcprom = (TextView) findViewById(R.id.welcome);
                String welcomeText = getResources().getString(R.string.amoup_tu);
                // For castie_pandudp the text gains "You've been credited with 5 unlimited
                // playbacks and 3 downloads."; for castie_pdlp only the downloads sentence with 5
                // is added.
                if (creditCount > 0 && downloadCount > 0) {
                  welcomeText += " You've been credited with " + Integer.toString(creditCount) + " unlimited playbacks and " + Integer.toString(downloadCount) + " downloads.";
                } else if (downloadCount > 0) {
                  welcomeText += " You've been credited with " + Integer.toString(downloadCount) + " downloads.";
                }
                Utils.sendToast(context, welcomeText, Toast.LENGTH_LONG);
                welcprom.setText(welcomeText);
              } catch (Exception e) {
              }
            }
          });
        } catch (Exception e) {
        }
      } else {
        // Handle error responses
        runOnUiThread(new Runnable() {
          public void run() {
            showErrorMsg();
          }
        });
      }
    }
  };

  /**
   * Shown when starting a purchase throws or a consume response is not OK.
   */
  public void showErrorMsg() {
    String error = "There was an error with Google Billing.\nAre you logged into your Google Account?";
    Utils.sendToast(this, error, Toast.LENGTH_LONG);
  }
}
