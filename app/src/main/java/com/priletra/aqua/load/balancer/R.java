package com.priletra.aqua.load.balancer;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int AquaLoadBalancerClientLibVersionName = 2131755012;
        public static final int PriletraAndroidGenericLoggerVersionName = 2131755014;

        private string() {
        }
    }
}
