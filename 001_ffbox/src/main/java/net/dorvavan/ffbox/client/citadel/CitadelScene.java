/*
 * Computes where the Citadel station, beam, impact effects and sky sit at a given time, and sends
 * the resulting geometry as vertices to a caller-supplied VertexSink, so this class does no
 * drawing of its own. Times are milliseconds, measured on the same clock as the impact timestamp.
 * Placement starts from contactPoint and source. travelDistance turns time relative to impact into
 * a signed distance along the beam, and leadingEdge and trailingEdge use it to place the two ends.
 * beam, contact and sky build their geometry from quads made by ribbon and glow. Fade and ramp
 * values come from CitadelTimeline, and motion supplies the matching camera shake.
 */
package net.dorvavan.ffbox.client.citadel;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renderer-independent Citadel shape, motion, and timeline mathematics.
 */
public final class CitadelScene {
    /**
     * Distance from the origin to the contact plane; contactPoint places every hit on that plane.
     */
    public static final double STATION_DISTANCE = 360.0;
    public static final double STATION_SCALE = 1.1D;
    public static final double BEAM_RADIUS = 8.0;
    /** Beam speed before the final approach, blocks per second. */
    public static final double TRAVEL_SPEED = 900.0;
    /** Beam speed from impact onward, blocks per second. */
    public static final double PASS_SPEED = 3600.0;
    /** Seconds before impact over which the beam accelerates from TRAVEL_SPEED to PASS_SPEED. */
    private static final double FINAL_APPROACH_SECONDS = 3.0D;

    /** Camera shake amplitude multiplier. */
    public static final double SHAKE_STRENGTH = 2.0;
    public static final double SHAKE_FREQUENCY = 2.0;
    /**
     * Number of separate arc strands crackle draws along each beam span; each strand covers its
     * own sixth of the span.
     */
    static final int ARC_SECTIONS = 6;

    /**
     * Takes one vertex at a time, in groups of four; every helper here emits whole quads, so a
     * sink can batch them as quads.
     */
    @FunctionalInterface
    public interface VertexSink {
        void vertex(Vec3 position, int rgb, int alpha);
    }

    public record Motion(float pitch, float yaw, float roll) {}

    /**
     * Built once when the class loads and reused by every sky call.
     */
    private static final Vec3[][] SKY = skyMesh();

    private CitadelScene() {
    }

    /**
     * The point is always at depth STATION_DISTANCE, with its height growing with the tangent of
     * the elevation. For example, 45 degrees gives (0, 360, 360).
     */
    public static Vec3 contactPoint(float elevationDegrees) {
        double tangent = Math.tan(Math.toRadians(elevationDegrees)) * STATION_DISTANCE;
        return new Vec3(0.0, tangent, STATION_DISTANCE);
    }

    /**
     * Between 30 and 20 seconds before impact the arrival ramp slides the station's x offset from
     * 210 to 0. The y rotation keeps turning at 0.00035 radians per millisecond.
     */
    public static Matrix4f stationTransform(double time, long impact, float elevation) {
        Vec3 contact = contactPoint(elevation);
        double arrival = CitadelTimeline.smooth(impact - 30_000.0, impact - 20_000.0, time);
        return new Matrix4f()
                .translate((float) ((1.0D - arrival) * 210.0D), (float) (contact.f_82480_ - 3.0D), (float) contact.f_82481_)
                .scale((float) STATION_SCALE)
                .rotateX((float) Math.toRadians(23.0D))
                .rotateZ((float) Math.toRadians(-14.0D))
                .rotateY((float) (time * 0.00035D));
    }

    /**
     * A fixed offset from the contact point, so the incoming beam direction is the same at every
     * elevation.
     */
    public static Vec3 source(float elevationDegrees) {
        Vec3 contact = contactPoint(elevationDegrees);
        return contact.m_82520_(-3_000.0, 3_600.0, 4_840.0);
    }

    /**
     * Signed distance traveled relative to the contact point. Before the final
     * approach the beam moves at TRAVEL_SPEED; over the last
     * FINAL_APPROACH_SECONDS it eases up to PASS_SPEED, which it keeps after
     * impact.
     */
    static double travelDistance(double signedFromImpactMs) {
        // Positive after impact, where the speed is a constant PASS_SPEED; for example, 2 seconds
        // gives 7200 blocks.
        double seconds = signedFromImpactMs / 1_000.0D;
        if (seconds >= 0.0D) {
            return seconds * PASS_SPEED;
        }
        // Distance covered during the final approach, at the average of the two speeds: -3 * (3600
        // + 900) / 2 = -6750. It joins the two pieces so position stays continuous at -3 seconds.
        double blendStart = -FINAL_APPROACH_SECONDS * (PASS_SPEED + TRAVEL_SPEED) / 2.0D;
        if (seconds <= -FINAL_APPROACH_SECONDS) {
            // Linear cruise. At -5 seconds this gives -6750 - 2 * 900 = -8550.
            return blendStart + (seconds + FINAL_APPROACH_SECONDS) * TRAVEL_SPEED;
        }
        // Normalised approach progress, 0 at -3 seconds and 1 at impact. At x = 1 the polynomial
        // gives 3 * (900 + 2700 * 0.5) = 6750, which cancels blendStart and gives exactly 0 at
        // impact. Its slope runs from 900 to 3600 blocks per second.
        double x = (seconds + FINAL_APPROACH_SECONDS) / FINAL_APPROACH_SECONDS;
        // Velocity eases from TRAVEL_SPEED at the start of the approach to PASS_SPEED at impact.
        return blendStart + FINAL_APPROACH_SECONDS
                * (TRAVEL_SPEED * x + (PASS_SPEED - TRAVEL_SPEED) * (x * x * x - 0.5D * x * x * x * x));
    }

    /**
     * A negative distance puts the head on the incoming line toward source; a positive one puts it
     * past the contact point along the deflected outgoing direction.
     */
    public static Vec3 leadingEdge(double time, long impact, float elevation) {
        Vec3 contact = contactPoint(elevation);
        double distance = travelDistance(time - impact);
        return distance < 0.0D
                ? contact.m_82549_(source(elevation).m_82546_(contact).m_82541_().m_82490_(-distance))
                : contact.m_82549_(outgoingDirection(time, impact, elevation).m_82490_(distance));
    }

    public static Vec3 outgoingDirection(double time, long impact, float elevation) {
        Vec3 direction = contactPoint(elevation).m_82546_(source(elevation)).m_82541_();
        // The outgoing direction tilts upward by up to 0.10 times CitadelTimeline.deflection, and
        // is renormalised so distances along it stay true.
        double deflection = 0.10D * CitadelTimeline.deflection(time, impact);
        return direction.m_82520_(0.0, deflection, 0.0).m_82541_();
    }

    public static Vec3 trailingEdge(double time, long impact, float elevation, float audioLead) {
        Vec3 contact = contactPoint(elevation);
        // The pulse length is the distance the head has covered between impact and the beam's end
        // time. The tail trails the head by that fixed amount, so it reaches the contact point
        // exactly when the beam ends.
        double pulseLength = travelDistance(CitadelTimeline.beamEnd(impact, audioLead) - impact);
        double distance = travelDistance(time - impact) - pulseLength;
        return distance < 0.0D
                ? contact.m_82549_(source(elevation).m_82546_(contact).m_82541_().m_82490_(-distance))
                : contact.m_82549_(outgoingDirection(time, impact, elevation).m_82490_(distance));
    }

    /**
     * A 16 by 48 latitude and longitude grid gives 768 quads. Each quad lists its corners in order
     * around the cell so the sink receives a proper quad.
     */
    private static Vec3[][] skyMesh() {
        int vertical = 16;
        int horizontal = 48;
        Vec3[][] quads = new Vec3[vertical * horizontal][];
        for (int latitude = 0; latitude < vertical; latitude++) {
            for (int longitude = 0; longitude < horizontal; longitude++) {
                double lat0 = -Math.PI / 2.0D + Math.PI * latitude / vertical;
                double lat1 = -Math.PI / 2.0D + Math.PI * (latitude + 1) / vertical;
                double lon0 = 2.0D * Math.PI * longitude / horizontal;
                double lon1 = 2.0D * Math.PI * (longitude + 1) / horizontal;
                quads[latitude * horizontal + longitude] = new Vec3[] {
                        sphere(lat0, lon0), sphere(lat0, lon1), sphere(lat1, lon1), sphere(lat1, lon0)
                };
            }
        }
        return quads;
    }

    private static Vec3 sphere(double latitude, double longitude) {
        return new Vec3(Math.cos(latitude) * Math.cos(longitude), Math.sin(latitude), Math.cos(latitude) * Math.sin(longitude))
                .m_82490_(6_000.0);
    }

    /**
     * Vertices near the bottom of the sphere get 80 percent of the alpha and those near the top
     * get the full 238, scaled by opacity. The colour is constant, so only alpha varies.
     */
    public static void sky(VertexSink sink, double opacity) {
        if (opacity <= 0.0D) {
            return;
        }
        for (Vec3[] quad : SKY) {
            for (Vec3 vertex : quad) {
                double horizon = CitadelTimeline.smooth(-0.30D, 0.50D, vertex.f_82480_ / 6_000.0D);
                int intensity = (int) (opacity * (0.80D + 0.20D * horizon) * 238.0D);
                sink.vertex(vertex, 0xEE0709, intensity);
            }
        }
    }

    /**
     * Sends the arcs to the same sink as the shaft; the package-level overload lets callers route
     * arcs to a separate sink.
     */
    public static void beam(VertexSink sink, double time, long impact, float elevation, float audioLead) {
        beam(sink, sink, time, impact, elevation, audioLead);
    }

    static void beam(VertexSink sink, VertexSink arcSink, double time, long impact, float elevation, float audioLead) {
        // Nothing is drawn at negative times or from 30 seconds after impact onward.
        if (time < 0.0D || time >= impact + 30_000L) {
            return;
        }
        Vec3 contact = contactPoint(elevation);
        Vec3 head = leadingEdge(time, impact, elevation);
        Vec3 tail = trailingEdge(time, impact, elevation, audioLead);
        // Scale far-away geometry down so no beam end lies beyond 8192 blocks from the origin.
        double maximum = Math.max(tail.m_82553_(), head.m_82553_());
        // For example, a head 16384 blocks out gives compression 0.5. Both sinks get the same
        // factor, so shaft and arcs stay aligned.
        double compression = Math.min(1.0D, 8192.0D / maximum);
        VertexSink scaled = (point, rgb, alpha) -> sink.vertex(point.m_82490_(compression), rgb, alpha);
        VertexSink scaledArcs = (point, rgb, alpha) -> arcSink.vertex(point.m_82490_(compression), rgb, alpha);
        double hitEnd = CitadelTimeline.beamEnd(impact, audioLead);
        // Before impact a single shaft runs from tail to head, fading in over the first 2 seconds.
        // The head carries glows and a starburst, and arcs build up between 90 and 15 seconds
        // before impact.
        if (time < impact) {
            double charge = CitadelTimeline.smooth(0.0D, 2_000.0D, time);
            shaft(scaled, tail, head, BEAM_RADIUS, charge);
            // The head glow grows with distance so it stays visible far away, with a floor of 10
            // blocks.
            double radius = Math.max(10.0D, head.m_82553_() * 0.0022D);
            glow(scaled, head, radius * 2.8D, 0xFF2014, (int) (190.0D * charge));
            glow(scaled, head, radius, 0xFFFFFF, (int) (255.0D * charge));
            starburst(scaled, head, CitadelTimeline.starburst(time, impact));
            double buildup = CitadelTimeline.smooth(impact - 90_000.0D, impact - 15_000.0D, time);
            crackle(scaledArcs, tail, head, time, 1, charge * buildup);
            return;
        }
        // While the hit lasts the beam is split at the contact point: the incoming part runs from
        // tail to contact and the outgoing part from contact to head. Each part gets its own arcs,
        // seeded 1 and 17 so their bursts differ.
        if (time < hitEnd) {
            shaft(scaled, tail, contact, BEAM_RADIUS, 1.0D);
            crackle(scaledArcs, tail, contact, time, 1, 1.0D);
        }
        // Once the hit is over the tail has passed the contact point, so one shaft from tail to
        // head is enough.
        Vec3 upstream = time < hitEnd ? contact : tail;
        shaft(scaled, upstream, head, BEAM_RADIUS, 1.0D);
        crackle(scaledArcs, upstream, head, time, 17, 1.0D);
    }

    /**
     * Draws four ribbons from widest and faintest to narrowest and brightest, which gives a soft
     * falloff around a white core. Spans whose ends nearly meet are skipped.
     */
    private static void shaft(VertexSink sink, Vec3 from, Vec3 to, double radius, double alphaScale) {
        if (from.m_82557_(to) < 0.001D || alphaScale <= 0.0D) {
            return;
        }
        ribbon(sink, from, to, radius * 5.0D, 0xFF123A, (int) (24.0D * alphaScale));
        ribbon(sink, from, to, radius * 2.4D, 0xFF2141, (int) (100.0D * alphaScale));
        ribbon(sink, from, to, radius * 1.2D, 0xFF8793, (int) (225.0D * alphaScale));
        ribbon(sink, from, to, radius * 0.72D, 0xFFFFFF, (int) (255.0D * alphaScale));
    }

    private static void starburst(VertexSink sink, Vec3 center, double intensity) {
        if (intensity <= 0.0D) {
            return;
        }
        // Rays scale with the head's distance; with the head 1000 blocks out and full intensity
        // they are 160 blocks long.
        double rayLength = center.m_82553_() * 0.16D * (0.4D + 0.6D * intensity);
        glow(sink, center, rayLength * 0.75D, 0xFF2918, (int) (210.0D * intensity));
        // Eight rays 45 degrees apart, with every other one shortened to 55 percent. Each ray is a
        // quad whose tip has alpha 0, so it fades to a point.
        for (int ray = 0; ray < 8; ray++) {
            double angle = ray * Math.PI / 4.0D;
            double length = rayLength * (ray % 2 == 0 ? 1.0D : 0.55D);
            Vec3 tip = center.m_82549_(billboard(center, Math.cos(angle) * length, Math.sin(angle) * length));
            Vec3 side = billboard(center, -Math.sin(angle) * rayLength * 0.055D, Math.cos(angle) * rayLength * 0.055D);
            sink.vertex(center, 0xFFFFFF, (int) (255.0D * intensity));
            sink.vertex(center.m_82549_(side), 0xFFF5E8, (int) (255.0D * intensity));
            sink.vertex(tip, 0xFF6550, 0);
            sink.vertex(center.m_82546_(side), 0xFFF5E8, (int) (255.0D * intensity));
        }
        glow(sink, center, rayLength * 0.20D, 0xFFFFFF, (int) (255.0D * intensity));
    }

    /**
     * Spans below the 80-block threshold, or a non-positive scale, produce no arcs.
     */
    static void crackle(VertexSink sink, Vec3 from, Vec3 to, double time, int seed, double scale) {
        if (from.m_82557_(to) < 80.0D * 80.0D || scale <= 0.0D) {
            return;
        }
        Vec3 axis = to.m_82546_(from);
        Vec3 side = axis.m_82537_(from.m_82549_(to)).m_82541_();
        // The noise frame advances every 26 ms, and lateral offsets blend linearly between
        // consecutive frames so the arcs shimmer without jumping.
        double frame = time / 26.0D;
        boolean downward = to.m_82556_() < from.m_82556_();
        double length = axis.m_82553_();
        double taper = Math.log1p(length / 64.0D);
        for (int section = 0; section < ARC_SECTIONS; section++) {
            double sectionIntensity = scale * electricalBurst(time, seed, section);
            if (sectionIntensity <= 0.0D) {
                continue;
            }
            Vec3 previous = null;
            // Each strand picks which side of the beam it bows toward once per 5200 ms burst
            // cycle, matching electricalBurst's period.
            double offsetSign = arcNoise(section, Math.floor(time / 5_200.0D), seed) > 0.0D ? 1.0D : -1.0D;
            for (int sample = 0; sample <= 12; sample++) {
                double noise = arcNoise(sample, Math.floor(frame), seed + section * 19.2D);
                double nextNoise = arcNoise(sample, Math.floor(frame) + 1.0D, seed + section * 19.2D);
                double blend = frame - Math.floor(frame);
                double ordered = sample / 12.0D;
                // The sine envelope pins the strand's ends to the axis and bows its middle out by
                // about 65 blocks, plus or minus up to 28 blocks of noise.
                double lateral = (offsetSign * 65.0D + (noise + (nextNoise - noise) * blend) * 28.0D)
                        * Math.sin(ordered * Math.PI);
                // Strand section s spans from (s + 0.12) / 6 to (s + 0.85) / 6 of the span, which
                // leaves gaps between strands.
                double distance = (section + 0.12D + 0.73D * ordered) / ARC_SECTIONS;
                // Logarithmic spacing along the axis, densest at the end nearest the origin.
                double warped = downward
                        ? 1.0D - Math.expm1(taper * (1.0D - distance)) * 64.0D / length
                        : Math.expm1(taper * distance) * 64.0D / length;
                Vec3 point = from.m_82549_(axis.m_82490_(warped)).m_82549_(side.m_82490_(lateral));
                // Arc thickness grows with distance from the origin, clamped to 1.5 to 5 blocks.
                double thickness = Math.max(1.5D, Math.min(5.0D, point.m_82553_() * 0.0009D));
                if (previous != null) {
                    ribbon(sink, previous, point, thickness * 2.8D, 0xFF3024, (int) (100.0D * sectionIntensity));
                    ribbon(sink, previous, point, thickness, 0xFFFFFF, (int) (255.0D * sectionIntensity));
                }
                // Branches sprout at samples 3, 6 and 9. Each is a two-segment ribbon, bent at 55
                // percent of the way to its end and nudged along the axis by noise.
                if (sample > 0 && sample < 12 && sample % 3 == 0) {
                    Vec3 branchDirection = point.m_82549_(side.m_82490_(offsetSign * (22.0D + Math.abs(noise) * 20.0D)));
                    Vec3 bend = point.m_165921_(branchDirection, 0.55D)
                            .m_82549_(axis.m_82541_().m_82490_(noise * 10.0D));
                    ribbon(sink, point, bend, thickness * 0.7D, 0xFFF7E8, (int) (235.0D * sectionIntensity));
                    ribbon(sink, bend, branchDirection, thickness * 0.45D, 0xFFFFFF, (int) (210.0D * sectionIntensity));
                }
                previous = point;
            }
        }
    }

    /**
     * Gives each section one burst per 5200 ms cycle. The burst starts between 250 and 4900 ms
     * into the cycle and lasts 130 to 220 ms, both picked by noise from the cycle index. The
     * result ramps in over 18 ms, fades out from 45 percent of the burst's life, and is 0 outside
     * the burst.
     */
    static double electricalBurst(double time, int seed, int section) {
        double period = 5_200.0D;
        double cycle = Math.floor(time / period);
        double local = time - cycle * period;
        double origin = 250.0D + (arcNoise(31 + section, cycle, seed) + 1.0D) * 2_325.0D;
        double lifetime = 130.0D + (arcNoise(73 + section, cycle, seed + 11.0D) + 1.0D) * 45.0D;
        double age = local - origin;
        if (age <= 0.0D || age >= lifetime) {
            return 0.0D;
        }
        double entry = CitadelTimeline.smooth(0.0D, 18.0D, age);
        double exit = 1.0D - CitadelTimeline.smooth(lifetime * 0.45D, lifetime, age);
        return entry * exit;
    }

    /**
     * A deterministic pseudo-random value in [-1, 1) from the fractional part of a scaled sine.
     * The same inputs always give the same value, which keeps arcs stable within a frame.
     */
    private static double arcNoise(int sample, double frame, double seed) {
        double raw = Math.sin(sample * 12.9898D + frame * 7.137D + seed) * 43_758.5453D;
        return (raw - Math.floor(raw)) * 2.0D - 1.0D;
    }

    public static void contact(VertexSink sink, double time, long impact, float elevation, float audioLead, float flashIntensity) {
        double age = time - impact;
        if (age < 0.0D) {
            return;
        }
        Vec3 contact = contactPoint(elevation);
        double hitPresence = CitadelTimeline.beam(time, impact, audioLead);
        // The flash fades out between 90 and 1100 ms after impact and is scaled by flashIntensity
        // clamped to [0, 1]. A setting of 0 removes the flash, the shockwaves and the sparks, but
        // not the small glow driven by hitPresence.
        double flash = (1.0D - CitadelTimeline.smooth(90.0D, 1_100.0D, age)) * Math.max(0.0F, Math.min(1.0F, flashIntensity));
        if (flash > 0.0D) {
            double flashExpansion = CitadelTimeline.smooth(0.0D, 450.0D, age);
            glow(sink, contact, 330.0D + 170.0D * flashExpansion, 0xFFB0A0, (int) (220.0D * flash));
            glow(sink, contact, 145.0D + 80.0D * flashExpansion, 0xFFFFFF, (int) (255.0D * flash));
            glow(sink, contact, 75.0D + 45.0D * flashExpansion, 0xFFFFFF, (int) (255.0D * flash));
        }
        if (hitPresence > 0.0D) {
            glow(sink, contact, 15.0D, 0xFFF6F7, (int) (230.0D * hitPresence));
        }
        double scale = Math.max(0.0F, Math.min(1.0F, flashIntensity));
        if (scale <= 0.0D) {
            return;
        }
        // Two flattened, tilted rings start 140 ms apart and last 2400 and 2800 ms. Each is 64
        // ribbon segments whose radius grows at 0.22 or 0.165 blocks per ms. Their alpha falls
        // linearly to 0 at end of life.
        for (int shockwave = 0; shockwave < 2; shockwave++) {
            double waveAge = age - shockwave * 140.0D;
            double lifetime = 2_400.0D + shockwave * 400.0D;
            if (waveAge < 0.0D || waveAge >= lifetime) {
                continue;
            }
            for (int sample = 0; sample < 64; sample++) {
                double angle = sample * Math.PI / 32.0D;
                double nextAngle = (sample + 1) * Math.PI / 32.0D;
                double radius = 35.0D + waveAge * (0.22D - shockwave * 0.055D);
                double tiltedPlane = shockwave == 0 ? 0.13D : -0.38D;
                double flattening = shockwave == 0 ? 0.55D : 0.32D;
                Vec3 first = ringPoint(contact, angle, radius, flattening, tiltedPlane);
                Vec3 second = ringPoint(contact, nextAngle, radius, flattening, tiltedPlane);
                ribbon(sink, first, second, shockwave == 0 ? 3.0D : 2.2D, shockwave == 0 ? 0xFFF5E8 : 0xFFB59B, (int) ((1.0D - waveAge / lifetime) * 230.0D * scale));
            }
        }
        // Sparks are spread by the golden angle so the 48 directions do not line up. Noise fixed
        // per spark sets its start delay of up to 180 ms, its lifetime of 1500 to 2900 ms and its
        // speed.
        for (int spark = 0; spark < 48; spark++) {
            double noise = (arcNoise(spark, 0.0D, 83.0D) + 1.0D) * 0.5D;
            double sparkAge = age - noise * 180.0D;
            double lifetime = 1_500.0D + noise * 1_400.0D;
            if (sparkAge < 0.0D || sparkAge >= lifetime) {
                continue;
            }
            double angle = spark * 2.399963229728D;
            double outward = 0.10D + noise * 0.18D;
            Vec3 radial = billboard(contact, Math.cos(angle), Math.sin(angle) * 0.65D).m_82541_();
            // The downward term grows with the square of age, a gravity-like droop. At 1000 ms it
            // has fallen 25 blocks.
            Vec3 tip = contact.m_82549_(radial.m_82490_(20.0D + sparkAge * outward))
                    .m_82549_(billboard(contact, 0.0D, -sparkAge * sparkAge * 0.000025D));
            Vec3 tail = tip.m_82546_(radial.m_82490_(12.0D + outward * 55.0D));
            double sparkFade = (1.0D - CitadelTimeline.smooth(lifetime * 0.6D, lifetime, sparkAge)) * scale;
            ribbon(sink, tail, tip, 2.8D + noise * 2.0D, 0xFF7845, (int) (180.0D * sparkFade));
            ribbon(sink, tail.m_165921_(tip, 0.30D), tip, 0.9D + noise, 0xFFF7DE, (int) (255.0D * sparkFade));
        }
    }

    private static Vec3 ringPoint(Vec3 contact, double angle, double radius, double flattening, double tilt) {
        double x = Math.cos(angle) * radius;
        double y = Math.sin(angle) * radius * flattening;
        return contact.m_82549_(billboard(contact, x * Math.cos(tilt) - y * Math.sin(tilt), x * Math.sin(tilt) + y * Math.cos(tilt)));
    }

    /**
     * Holds at 0.70 times the clamped intensity until 50 ms, eases to 0 by 450 ms, and is 0
     * outside that window.
     */
    public static double impactScreenFlash(double time, long impact, float intensity) {
        double age = time - impact;
        if (age < 0.0D || age >= 450.0D) {
            return 0.0D;
        }
        return 0.70D * Math.max(0.0F, Math.min(1.0F, intensity)) * (1.0D - CitadelTimeline.smooth(50.0D, 450.0D, age));
    }

    /**
     * Turns 2D offsets into a plane facing the origin, built from the direction to center and
     * world up, so billboarded shapes face a viewer at the origin.
     */
    private static Vec3 billboard(Vec3 center, double horizontal, double vertical) {
        Vec3 forward = center.m_82541_();
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(forward).m_82541_();
        Vec3 up = forward.m_82537_(right);
        return right.m_82490_(horizontal).m_82549_(up.m_82490_(vertical));
    }

    /**
     * Forty-eight wedges, each sent as a quad whose fourth vertex repeats the centre to form a
     * triangle. Alpha runs from the given value at the centre to 0 at the rim, so the disc fades
     * outward.
     */
    private static void glow(VertexSink sink, Vec3 center, double radius, int rgb, int alpha) {
        for (int sample = 0; sample < 48; sample++) {
            double angle = sample * Math.PI / 24.0D;
            double nextAngle = (sample + 1) * Math.PI / 24.0D;
            sink.vertex(center, rgb, alpha);
            sink.vertex(center.m_82549_(billboard(center, Math.cos(angle) * radius, Math.sin(angle) * radius)), rgb, 0);
            sink.vertex(center.m_82549_(billboard(center, Math.cos(nextAngle) * radius, Math.sin(nextAngle) * radius)), rgb, 0);
            sink.vertex(center, rgb, alpha);
        }
    }

    private static void ribbon(VertexSink sink, Vec3 from, Vec3 to, double width, int rgb, int alpha) {
        // The ribbon's sideways direction is perpendicular to the segment, and width is half the
        // full ribbon width.
        Vec3 side = to.m_82546_(from).m_82537_(from.m_82549_(to)).m_82541_().m_82490_(width);
        sink.vertex(from.m_82546_(side), rgb, alpha);
        sink.vertex(to.m_82546_(side), rgb, alpha);
        sink.vertex(to.m_82549_(side), rgb, alpha);
        sink.vertex(from.m_82549_(side), rgb, alpha);
    }

    /**
     * Adds four shake sources: a slow rise until impact, a 20-second beam build-up, a jolt around
     * impact and a 1.2-second release afterwards. If every smooth ramp peaks at 1 they sum to at
     * most 3.075; the cap of 2.8 then bounds the amplitude factor at 5.6 before the final fade and
     * intensity scaling.
     */
    public static Motion motion(double time, long impact, float audioLead, float intensity) {
        double end = CitadelTimeline.beamEnd(impact, audioLead);
        double lifestream = 0.025D * CitadelTimeline.smooth(0.0D, impact, time);
        double beam = 0.75D * CitadelTimeline.smooth(impact - 20_000.0D, impact, time);
        double mobile = 1.65D * CitadelTimeline.smooth(impact - 80.0D, impact + 120.0D, time);
        double release = time < impact ? 0.0D : 0.65D * (1.0D - CitadelTimeline.smooth(impact, impact + 1_200.0D, time));
        // Capped total shake, faded out after the beam ends and scaled by the user setting.
        double envelope = 2.0D * Math.min(lifestream + beam + mobile + release, 2.8D)
                * (1.0D - CitadelTimeline.smooth(end, end + 2_200.0D, time))
                * Math.max(0.0F, Math.min(1.0F, intensity));
        double phase = time * SHAKE_FREQUENCY;
        // Each axis uses its own sine frequency, and pitch mixes two, so the shake never settles
        // into a visible repeating pattern.
        return new Motion((float) ((0.65D * Math.sin(phase * 0.071D) + 0.35D * Math.sin(phase * 0.113D)) * envelope), (float) (Math.sin(phase * 0.087D) * envelope * 0.70D), (float) (Math.sin(phase * 0.059D) * envelope * 0.48D));
    }
}
