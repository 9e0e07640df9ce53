package com.torvilor.avcontroller.dto.request;

import com.torvilor.avcontroller.dto.DhcpBindings;

/**
 * A DHCP binding row sent back by the UI for CSV export.
 */
public class DhcpBinds extends DhcpBindings {
}
