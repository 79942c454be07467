/*
 * Lets the user pick accounts of type com.google that have the service_mail feature, and stores
 * the choice in BadgeStore. fetchAccounts asks AccountManager asynchronously. onAccountsFetched
 * and handleAccounts turn the result into accountNames and signal readiness through
 * AccountCallbackBridge, which calls refresh. refresh closes any open dialog and runs
 * showAccountChooser. That method either selects a lone name directly or opens a ChoiceDialog,
 * whose dismissal stores the enabled names. The outer listener then gets onAccountsReady after a
 * selection is stored, or onAccountsResult with an addAccount flag.
 */
package app.gl.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class AccountPicker {
    /**
     * Holds one name per fetched account in fetch order. On API 26+ it also holds one final entry
     * read from a string resource. It starts empty, so showAccountChooser reports no accounts
     * until a fetch has filled it.
     */
    private String[] accountNames = new String[0];
    private final AccountCallbackBridge callbackBridge;
    private ChoiceDialog dialog;
    private Context context;
    private final String accountType;
    private AccountListener listener;
    private final String[] requiredFeatures;

    public AccountPicker(Context context, AccountListener accountListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(accountListener, "listener");
        // Every fetch result goes through the bridge, so a failed or empty fetch clears the stored
        // selection before the listener hears of it.
        this.callbackBridge = new AccountCallbackBridge(this);
        this.accountType = "com.google";
        this.requiredFeatures = new String[]{"service_mail"};
        this.context = context;
        this.listener = accountListener;
    }

    /**
     * Static accessor that lets the bridge and the chooser's anonymous listener reach the private
     * listener.
     */
    public static final AccountListener getListener(AccountPicker accountPicker) {
        return accountPicker.listener;
    }

    /**
     * Runs as the AccountManager callback. If getResult throws, for example on a cancelled or
     * failed request, the bridge reports onAccountsResult(false), which also clears the stored
     * selection.
     */
    private static final void onAccountsFetched(AccountPicker accountPicker, AccountManagerFuture accountManagerFuture) {
        Intrinsics.checkNotNullParameter(accountPicker, "this$0");
        Account[] accounts;
        try {
            accounts = (Account[]) accountManagerFuture.getResult();
        } catch (Exception e) {
            accountPicker.callbackBridge.onAccountsResult(false);
            return;
        }
        accountPicker.handleAccounts(accounts);
    }

    private final void handleAccounts(Account[] accounts) {
        // With no matching accounts, accountNames keeps its previous contents. addAccount is true
        // from API 26 on and false below it.
        if (accounts == null || accounts.length <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.callbackBridge.onAccountsResult(true);
                return;
            } else {
                this.callbackBridge.onAccountsResult(false);
                return;
            }
        }
        int length = accounts.length;
        // Example: two accounts on API 26+ give a names array of length 3, with the resource
        // string at index 2; the loop further down fills indexes 0 and 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One extra last entry, filled from a string resource
            String[] names = new String[length + 1];
            for (int i = 0; i < length + 1; i++) {
                names[i] = "";
            }
            this.accountNames = names;
            Context context = this.context;
            String string = context != null ? context.getString(2131951652) : null;
            // Throws if context is null, so the extra entry is never left empty.
            Intrinsics.checkNotNull(string);
            names[length] = string;
        } else {
            String[] names = new String[length];
            for (int i = 0; i < length; i++) {
                names[i] = "";
            }
            this.accountNames = names;
        }
        // Copies each account name into the first length slots; a null name throws.
        for (int i = 0; i < length; i++) {
            String[] names = this.accountNames;
            String name = accounts[i].name;
            Intrinsics.checkNotNullExpressionValue(name, "name");
            names[i] = name;
        }
        // Goes through the bridge to refresh, which dismisses any dialog and then calls
        // showAccountChooser with the new names.
        this.callbackBridge.onAccountsReady();
    }

    private final void showAccountChooser() {
        String[] names = this.accountNames;
        if (names == null) {
            AccountListener accountListener = this.listener;
            Intrinsics.checkNotNull(accountListener);
            accountListener.onAccountsResult(false);
            return;
        }
        // An empty list ends the flow with onAccountsResult(false) and stores nothing.
        if (names.length < 1) {
            AccountListener accountListener = this.listener;
            Intrinsics.checkNotNull(accountListener);
            accountListener.onAccountsResult(false);
            return;
        }
        // A single name is selected and enabled without a dialog. This only happens below API 26.
        // From 26 on, the extra entry makes even one account give two names, so the dialog opens.
        if (names.length == 1) {
            BadgeStore.INSTANCE.setSelectedAccounts(names[0]);
            BadgeStore.INSTANCE.setAccountEnabled(names[0], true);
            AccountListener accountListener = this.listener;
            Intrinsics.checkNotNull(accountListener);
            accountListener.onAccountsReady();
            return;
        }
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        // The dialog lists every entry of accountNames, including the extra last one on API 26+.
        this.dialog = new ChoiceDialog(context, new ChoiceDialog.ChoiceDialogListener() {
            @Override
            public void onActionRequested(ChoiceDialog choiceDialog) {
                Intrinsics.checkNotNullParameter(choiceDialog, "dialog");
            }

            @Override
            public void onItemChosen(ChoiceDialog choiceDialog, int index, String which) {
                Intrinsics.checkNotNullParameter(choiceDialog, "dialog");
                Intrinsics.checkNotNullParameter(which, "whichone");
                // Only the choice identified as "chooseAccount" reaches the listener here, as
                // onAccountsResult(true); other choices do nothing in this callback.
                if (Intrinsics.areEqual(which, "chooseAccount")) {
                    AccountPicker.AccountListener accountListener = AccountPicker.getListener(AccountPicker.this);
                    Intrinsics.checkNotNull(accountListener);
                    accountListener.onAccountsResult(true);
                }
            }
        }, this.accountNames);
        ChoiceDialog choiceDialog = this.dialog;
        Intrinsics.checkNotNull(choiceDialog);
        choiceDialog.showDialog();
        // The dismiss listener is attached after showDialog. The final selection is computed only
        // when the dialog goes away.
        choiceDialog.setDismissListener(dialogInterface -> onChooserDismissed(this, dialogInterface));
    }

    // Stores the enabled account names joined by '%'
    private static final void onChooserDismissed(AccountPicker accountPicker, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(accountPicker, "this$0");
        // Example: names a, b and c, with a and c enabled, build "a%c%", and the substring below
        // trims it to "a%c". Every entry is checked, including the extra resource entry on API
        // 26+.
        String joined = "";
        for (String name : accountPicker.accountNames) {
            if (BadgeStore.INSTANCE.isAccountEnabled(name)) {
                joined = joined + name + "%";
            }
        }
        // If no name is enabled, nothing is stored and the listener gets onAccountsResult(false).
        if (joined.length() == 0) {
            AccountListener accountListener = accountPicker.listener;
            Intrinsics.checkNotNull(accountListener);
            accountListener.onAccountsResult(false);
            return;
        }
        String selection = joined.substring(0, joined.length() - 1);
        Intrinsics.checkNotNullExpressionValue(selection, "substring(...)");
        BadgeStore.INSTANCE.setSelectedAccounts(selection);
        AccountListener accountListener = accountPicker.listener;
        Intrinsics.checkNotNull(accountListener);
        accountListener.onAccountsReady();
    }

    /**
     * The dialog reference is kept after cancelling, so a later call cancels the same dialog
     * again.
     */
    public final void dismissDialog() {
        ChoiceDialog choiceDialog = this.dialog;
        if (choiceDialog != null) {
            Intrinsics.checkNotNull(choiceDialog);
            choiceDialog.cancelDialog();
        }
    }

    public final void fetchAccounts() {
        dismissDialog();
        // Asynchronous. With a null handler the callback runs on the main thread, and the result
        // arrives in onAccountsFetched.
        AccountManager.get(this.context).getAccountsByTypeAndFeatures(this.accountType, this.requiredFeatures, future -> onAccountsFetched(this, future), null);
    }

    /**
     * Called by the bridge once the names are ready. Cancelling the previous dialog first means a
     * new chooser is not stacked on an old one.
     */
    public final void refresh() {
        dismissDialog();
        showAccountChooser();
    }

    /**
     * onAccountsReady is called right after a selection is stored in BadgeStore. onAccountsResult
     * carries the addAccount flag, which is true for the chooseAccount choice or for an empty
     * fetch on API 26+.
     */
    public interface AccountListener {
        void onAccountsReady();

        void onAccountsResult(boolean addAccount);
    }
}
