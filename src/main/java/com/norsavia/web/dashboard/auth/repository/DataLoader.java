/*
 * Runs once at application startup to seed the auth store. It creates the admin account if it is
 * missing, or resets that account's password when a marker file is present, and then makes sure
 * the everyone group exists. The two steps are independent, and both go through the repositories
 * injected in the constructor.
 */
package com.norsavia.web.dashboard.auth.repository;

import com.norsavia.common.PlatformSettings;
import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.security.services.GroupManagerService;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class DataLoader implements ApplicationRunner  {

    /**
     * Already lowercase, so the lowercase-name lookups below match it whether or not toLowerCase
     * is applied.
     */
    private static final String ADMIN_USERNAME = "admin";
    // The default admin password, set at installation (griffin.auth.admin.defaultpassword).
    @Value("${griffin.auth.admin.defaultpassword:griffin!}")
    private String defaultAdminPass;

    private final UserRepository userRepository;
    private final GroupRepository groupRepository;
    private final PasswordEncoder passwordEncoder;
    Logger auditLogger = LoggerFactory.getLogger("audit");
    
    @Autowired
    public DataLoader(UserRepository userRepository, GroupRepository groupRepository, PasswordEncoder passwordEncoder) {
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public void run(ApplicationArguments args) {

        // A marker file in the web directory; creating it asks for the admin password to go back
        // to the configured default on the next start.
        File resetAdminPass= new File(PlatformSettings.GetWebDirectory(), "RESET_ADMIN_PASSWORD");
   
        if (!userRepository.existsByUsernameLowercase(ADMIN_USERNAME.toLowerCase())) {
            // A fresh admin gets the configured default password, hashed by the encoder, and must
            // change it at first login.
            UserInfo user = new UserInfo("Platform","Administrator",ADMIN_USERNAME,"support@vendor.example",passwordEncoder.encode(defaultAdminPass), Role.ADMINISTRATOR.getValue(), "Dark", "");
            user.setMustResetPassword(true);
            userRepository.save(user);
        } else {
            // Only checked when the admin already exists, because a fresh install already has the
            // default password.
            if (resetAdminPass.exists() && resetAdminPass.canWrite())
            {
                // Deleting the marker first means later starts do not reset the password again.
                resetAdminPass.delete();
                Optional<UserInfo> adminUser=userRepository.findByUsernameLowercase(ADMIN_USERNAME);
                if (adminUser.isPresent()) {
                    adminUser.get().setPassword(passwordEncoder.encode(defaultAdminPass));
                    adminUser.get().setMustResetPassword(true);
                    userRepository.save(adminUser.get());
                }
                auditLogger.info("Admin user password was reset due to the presense of RESET_ADMIN_PASSWORD file."); 
            }
        }

        // Group names are matched in lowercase, so an existing group whose name differs only in
        // case counts as present and no duplicate is created.
        if(!groupRepository.existsByGroupNameLowercase(GroupManagerService.EVERYONE_GROUP_NAME.toLowerCase())){
            GroupInfo group = new GroupInfo(GroupManagerService.EVERYONE_GROUP_NAME);         
            groupRepository.save(group);
        }

    }
}
