package com.norsavia.web.dashboard.common;

import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;

/**
 * Utility to map user-specific keywords to their values in templates.
 * Supported keywords (case-insensitive):
 *
 *   __USER_LOGIN__ | __USER_EMAIL__ | __USER_FIRSTNAME__ |
 *   __USER_LASTNAME__ | __USER_ROLENAME__
 *
 * Any other keyword is returned unchanged.
 */
public class KeywordUtils {

    public static String mapSpecialKeywords(String keyword, UserDetailsImpl loginUser) {
        if (keyword.equalsIgnoreCase("__USER_LOGIN__"))
            return loginUser.getUsername();
        else if (keyword.equalsIgnoreCase("__USER_EMAIL__"))
            return loginUser.getEmail();
        else if (keyword.equalsIgnoreCase("__USER_FIRSTNAME__"))
            return loginUser.getFirstName();
        else if (keyword.equalsIgnoreCase("__USER_LASTNAME__"))
            return loginUser.getLastName();
        else if (keyword.equalsIgnoreCase("__USER_ROLENAME__"))
            return Role.getRole(loginUser.getRoleId()).getName();
        else
            return keyword;
    }
}
