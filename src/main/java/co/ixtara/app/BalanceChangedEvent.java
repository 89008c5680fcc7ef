package co.ixtara.app;

/** Posted when the account's balance or subscriptions changed. */
public class BalanceChangedEvent {
}
