/*
 * Routes AccountPicker's internal fetch results. A plain result clears the stored account
 * selection, then passes the flag to the picker's own listener. Readiness makes the picker refresh
 * and show its chooser.
 */
package app.gl.launcher;

public final class AccountCallbackBridge implements AccountPicker.AccountListener {
    final AccountPicker owner;

    AccountCallbackBridge(AccountPicker accountPicker) {
        this.owner = accountPicker;
    }

    @Override
    public void onAccountsResult(boolean addAccount) {
        BadgeStore.INSTANCE.setSelectedAccounts(null);
        AccountPicker.AccountListener listener = AccountPicker.getListener(this.owner);
        if (listener != null) {
            listener.onAccountsResult(addAccount);
        }
    }

    @Override
    public void onAccountsReady() {
        this.owner.refresh();
    }
}
