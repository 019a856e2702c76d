// Plain stand-in for the host's security manager: there is no access control to switch here.
package com.dassault_systemes.vplmsecurity;

import matrix.db.Context;

public class PLMSecurityManager {
	public PLMSecurityManager(Context context) {
	}

	public void pushUserAgentContext() {
	}

	public void popUserAgentContext() {
	}
}
