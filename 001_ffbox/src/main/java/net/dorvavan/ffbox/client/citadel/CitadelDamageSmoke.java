/*
 * Builds and draws smoke puffs that rise from hull fractures once the station is damaged. puffs
 * places the puffs along the station transform at the content time, emitting them on a fixed
 * schedule per fracture and aging them by the animation time. The list comes back sorted farthest
 * first from the origin. draw then splits that list by view depth against the station and fans
 * each puff into a soft disk.
 */
package net.dorvavan.ffbox.client.citadel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Bounded procedural smoke emitted from the hull fractures. */
public final class CitadelDamageSmoke {
	public record Puff(Vec3 center, double radius, int color, int alpha, int fracture) {}
	private static final double INTERVAL = 420, LIFETIME = 3600;
	private CitadelDamageSmoke() {}
	public static List<Puff> puffs(double time, long impact, float latitude, float audioLead) { return puffs(time, time, impact, latitude, audioLead); }
	/** Splits content time from the always-advancing animation age of the particles. */
	public static List<Puff> puffs(double contentTime, double animationTime, long impact, float latitude, float audioLead) {
		// No smoke exists before impact.
		List<Puff> list = new ArrayList<>(108); if (contentTime < impact) return list;
		Matrix4f transform = CitadelScene.stationTransform(contentTime, impact, latitude);
		double damage = CitadelMesh.damage(contentTime, impact, audioLead);
		for (CitadelMesh.Fracture site : CitadelMesh.FRACTURES) {
			if (damage <= site.threshold()) continue;
			Vector3f origin = transform.transformPosition((float)site.vent().f_82479_, (float)site.vent().f_82480_, (float)site.vent().f_82481_, new Vector3f());
			Vector3f normal = transform.transformDirection((float)site.vent().f_82479_, 0f, (float)site.vent().f_82481_, new Vector3f()).normalize();
			Vec3 source = new Vec3(origin.x, origin.y, origin.z), outward = new Vec3(normal.x, normal.y, normal.z);
			// Each fracture's schedule is shifted by id times 53 ms so the sites do not puff in
			// step; first is the latest slot already emitted, e.g. time 10000 and id 2 give
			// floor(9894 / 420) = 23.
			double offset = site.id() * 53.0; long first = (long)Math.floor((animationTime - offset) / INTERVAL);
			// Nine slots reach back 3780 ms, which covers the 3600 ms lifetime.
			for (int i = 8; i >= 0; i--) {
				long index = first - i; double emitted = index * INTERVAL + offset, age = animationTime - emitted; if (age < 0 || age >= LIFETIME) continue;
				// Do not instantaneously create the whole historical plume at preview. Puffs emitted while
				// the newly damaged seam had not yet appeared simply do not exist.
				if (CitadelMesh.damage(emitted, impact, audioLead) <= site.threshold()) continue;
				double t = age / LIFETIME, n = noise(index, site.id());
				// Fades in over the first 180 ms and out between 2300 and 3600 ms.
				double life = CitadelTimeline.smooth(0, 180, age) * (1 - CitadelTimeline.smooth(2300, LIFETIME, age));
				Vec3 center = source.m_82549_(outward.m_82490_(age * .0038)).m_82520_(Math.sin(t * 4 + n * 6) * t * 1.8, age * .0045, Math.cos(t * 3 + n * 5) * t * 1.3);
				double radius = site.smokeSize() * (.55 + t * 1.5); int shade = 42 + (int)(n * 20 + t * 18); int alpha = (int)(145 * life); list.add(new Puff(center, radius, shade << 16 | shade << 8 | shade, alpha, site.id()));
				// Adds a smaller, dimmer companion puff pushed outward and up to break up the
				// round silhouette.
				list.add(new Puff(center.m_82549_(outward.m_82490_(radius * .5)).m_82520_(0, radius * .3, 0), radius * .72, shade << 16 | shade << 8 | shade, (int)(alpha * .7), site.id()));
			}
		}
		// Sorting by descending squared distance gives back-to-front order for alpha blending.
		list.sort(Comparator.comparingDouble((Puff p) -> p.center().m_82556_()).reversed()); return list;
	}
	/**
	 * Returns a hash-like fraction in [0, 1) that gives each puff a stable wobble and shade.
	 */
	private static double noise(long index, int site) { double v = Math.sin(index * 12.9898 + site * 78.233) * 43758.5453; return v - Math.floor(v); }
	public static void draw(CitadelScene.VertexSink sink, List<Puff> puffs, Matrix4f view, Vec3 station, boolean backHemisphere) {
		double stationDepth = depth(view, station);
		for (Puff puff : puffs) {
			// Only the puffs on the requested side of the station are drawn, so the caller can
			// draw behind and in front of the hull separately.
			if ((depth(view, puff.center()) < stationDepth) != backHemisphere || puff.alpha() <= 0) continue;
			Vec3 normal = puff.center().m_82541_(), right = new Vec3(0, 1, 0).m_82537_(normal).m_82541_(), up = normal.m_82537_(right);
			for (int i = 0; i < 16; i++) {
				double a0 = i * Math.PI / 8, a1 = (i + 1) * Math.PI / 8;
				Vec3 p0 = puff.center().m_82549_(right.m_82490_(Math.cos(a0) * puff.radius())).m_82549_(up.m_82490_(Math.sin(a0) * puff.radius()));
				Vec3 p1 = puff.center().m_82549_(right.m_82490_(Math.cos(a1) * puff.radius())).m_82549_(up.m_82490_(Math.sin(a1) * puff.radius()));
				// Each of the 16 segments is a quad of center, rim, rim, center; the rim alpha of
				// zero feathers the edge.
				sink.vertex(puff.center(), puff.color(), puff.alpha()); sink.vertex(p0, puff.color(), 0); sink.vertex(p1, puff.color(), 0); sink.vertex(puff.center(), puff.color(), puff.alpha());
			}
		}
	}
	/**
	 * Returns the z component of the point under the view matrix.
	 */
	private static double depth(Matrix4f m, Vec3 p) { return m.m02() * p.f_82479_ + m.m12() * p.f_82480_ + m.m22() * p.f_82481_ + m.m32(); }
}
