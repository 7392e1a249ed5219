/*
 * Holds one fixed snapshot of dashboard figures: order counts and income for today and overall,
 * plus two page counts, all read back through plain getters.
 */
package com.lannonex;

public class DashboardStats {
    private final int ordersToday;
    private final double incomeToday;
    private final int totalOrders;
    private final double totalIncome;
    private final int bwPages;
    private final int colorPages;

    /**
     * Each argument is stored as given, with no checks, and every field is final with no setters,
     * so an instance never changes after construction.
     */
    public DashboardStats(int ordersToday, double incomeToday, int totalOrders, double totalIncome, int bwPages, int colorPages) {
        this.ordersToday = ordersToday;
        this.incomeToday = incomeToday;
        this.totalOrders = totalOrders;
        this.totalIncome = totalIncome;
        this.bwPages = bwPages;
        this.colorPages = colorPages;
    }

    public int getOrdersToday() { return ordersToday; }
    public double getIncomeToday() { return incomeToday; }
    public int getTotalOrders() { return totalOrders; }
    public double getTotalIncome() { return totalIncome; }
    public int getBwPages() { return bwPages; }
    public int getColorPages() { return colorPages; }
}
