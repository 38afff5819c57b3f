/*
 * Forwards diagnostic reporters to the shared AbstractDiagnosticReporter registry under this
 * platform's namespace; deregisterAll removes every diagnostic of that namespace together.
 */
package com.pelsavio.ds.platform.api;

import com.pelsavio.ds.platform.objects.diagnostics.AbstractDiagnosticReporter;

public class DiagnosticsManager extends AbstractManager {
    DiagnosticsManager(Platform platform) {
        super(platform);
    }

    public void registerDiagnostic(AbstractDiagnosticReporter diagnostic) {
        AbstractDiagnosticReporter.registerDiagnostic(platform.getNamespace(), diagnostic);
    }

    @Override
    public void deregisterAll() {
        AbstractDiagnosticReporter.deregisterAllDiagnostics(platform.getNamespace());
    }
}
