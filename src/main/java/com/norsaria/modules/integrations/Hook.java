package com.norsaria.modules.integrations;

/** One optional-plugin integration. */
interface Hook {
    /**
     * Hook start failure: a throw here is caught, stop() is called, and the message is shown in
     * status.
     */
    void start() throws Exception;
    void stop();
    /** Shown in the integrations status listing when the hook is active. */
    String detail();
}
