/*
 * Lists each kind of campaign product with the integer code reported for it.
 */
package com.obnenor.gandalf.plugin.model.campaigns

enum class GDFProductType(val value: Int) {
    Consumable(0),
    NonConsumable(1),
    Rewarded(2),
    Subscription(3),
    Bonus(4)
}
