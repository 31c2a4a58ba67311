// Stand-in for the AppLovin SDK (not served here): the reward a rewarded ad grants once watched.
package com.applovin.mediation

class MaxReward(val label: String, val amount: Int)
