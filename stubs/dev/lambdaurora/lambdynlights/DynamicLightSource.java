// Stand-in for LambDynLights' light source: a point in the world that may emit light.
package dev.lambdaurora.lambdynlights;

public interface DynamicLightSource {

    double getDynamicLightX();

    double getDynamicLightY();

    double getDynamicLightZ();

    boolean isDynamicLightEnabled();

    int getLuminance();
}
