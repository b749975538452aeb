package com.lorsalix.retinet.nicknames;

/**
 * The nicknames list: every row of the nicknames provider.
 */
public class NicknamesViewActivity extends NicknamesBaseViewActivity {
}
