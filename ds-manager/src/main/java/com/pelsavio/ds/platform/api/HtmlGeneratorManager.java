/*
 * Registers HTML generators under the platform's namespace, each keyed by the Class passed with
 * it. deregisterAll removes every generator of that namespace in one call.
 */
package com.pelsavio.ds.platform.api;

import com.pelsavio.ds.platform.objects.ui.AbstractHtmlGenerator;

public class HtmlGeneratorManager extends AbstractManager {
    HtmlGeneratorManager(Platform platform) {
        super(platform);
    }

    public void registerGenerator(Class<?> forClass, AbstractHtmlGenerator generator) throws IllegalArgumentException {
        AbstractHtmlGenerator.registerGenerator(platform.getNamespace(), forClass, generator);
    }
    
    @Override
	public void deregisterAll() {
		AbstractHtmlGenerator.deregisterAllGenerators(platform.getNamespace());
	}

}
