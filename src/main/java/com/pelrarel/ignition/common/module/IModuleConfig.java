/*
 * Contract for a module's configuration: defaults, init-string round trip, diagnostic lines, and
 * an active flag.
 */
package com.pelrarel.ignition.common.module;

import java.util.List;

public interface IModuleConfig
{
	void setDefaults();

	void initialize( String s );

	String toInitString();

   List<String> getDiagStrings();
   
   boolean isActive();
   void setActive( boolean active );
}
