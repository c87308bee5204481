/*
 * Tells whether the current thread's user holds the ROLE_ADMIN authority. With no authentication
 * the answer is false, and authority names are compared exactly, letter case included.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.Permissions;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class PermissionHelper {
    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    public static boolean isCurrentUserAdmin() {
        final Authentication authentication = Permissions.getAuthentication();
        if (authentication == null) {
            return false;
        }
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (ROLE_ADMIN.equals(authority.getAuthority())) {
                return true;
            }
        }
        return false;
    }
}
