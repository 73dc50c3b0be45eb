/*
 * Exposes GET /api/info/griffininfo, which returns the runtime and license details built by
 * GriffinPlatformInfo.getInfo. Any exception is turned into a 400 response whose body holds the
 * message prefixed with "Error: ". Cross-origin requests are accepted from any origin, with
 * preflight results cacheable for 3600 seconds.
 */
package com.norsavia.web.dashboard.info.controllers;

import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.info.models.GriffinPlatformInfo;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping({"/api/info"})
public class InfoController {
	
	@GetMapping("/griffininfo")
	public GriffinPlatformInfo getGriffinInfo() throws Exception {
		return GriffinPlatformInfo.getInfo();
	}
	
	@ExceptionHandler(Exception.class)
	  public ResponseEntity<Object> handleAllExceptions(Exception ex) {
	    return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
	  }
}
