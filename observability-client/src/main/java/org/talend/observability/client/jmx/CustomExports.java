/*
 * Exposes three process metrics to Prometheus: CPU time, recent CPU load and JVM start time. The
 * CPU getters are called by name through reflection because they are not part of the standard
 * OperatingSystemMXBean interface, only of platform implementations. When reflection meets an
 * inaccessible class, callGetter retries the same method through that class's interfaces. Start
 * time is always reported; either CPU metric is left out when it cannot be read.
 */
package org.talend.observability.client.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import shaded.obs.io.prometheus.client.Collector;
import shaded.obs.io.prometheus.client.CounterMetricFamily;
import shaded.obs.io.prometheus.client.GaugeMetricFamily;
import shaded.obs.org.slf4j.Logger;
import shaded.obs.org.slf4j.LoggerFactory;

public class CustomExports extends Collector {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomExports.class.getName());

	private static final String CPU_TIME_METRIC_NAME = "jvm_process_cpu_time";
	private static final String JVM_START_TIME_SECONDS_METRIC_NAME = "jvm_start_time_seconds";
	private static final String JVM_PROCESS_CPU_LOAD_METRIC_NAME = "jvm_process_cpu_load";

	private final OperatingSystemMXBean osBean;
	private final RuntimeMXBean runtimeBean;

	/**
	 * Creates a collector backed by the platform operating system and runtime
	 * MXBeans.
	 */
	public CustomExports() {
		this(ManagementFactory.getOperatingSystemMXBean(), ManagementFactory.getRuntimeMXBean());
	}

	/**
	 * Package-private so other bean instances can be supplied.
	 */
	CustomExports(final OperatingSystemMXBean osBean, final RuntimeMXBean runtimeBean) {
		this.osBean = osBean;
		this.runtimeBean = runtimeBean;
	}

	/**
	 * Returns the process CPU time, the recent process CPU load and the JVM
	 * start time; the CPU metrics are skipped when they cannot be read.
	 */
	@Override
	public List<MetricFamilySamples> collect() {
		final List<MetricFamilySamples> metricFamilySamples = new ArrayList<>();

		try {
			// Nanoseconds to seconds, e.g. 2500000000 ns gives 2.5; a null result from callGetter
			// fails on unboxing and lands in the catch below.
			final double processCpuTimeSeconds = callLongGetter("getProcessCpuTime", osBean) / 1e9d;
			metricFamilySamples.add(new CounterMetricFamily(CPU_TIME_METRIC_NAME,
					"Total user and system CPU time spent in seconds.", processCpuTimeSeconds));
		} catch (final Exception e) {
			LOGGER.trace("Could not access process cpu time", e);
		}

		try {
			// A null result fails on unboxing when passed as a double, so that metric is skipped
			// too.
			final Double processCpuLoad = callDoubleGetter("getProcessCpuLoad", osBean);
			metricFamilySamples.add(new GaugeMetricFamily(JVM_PROCESS_CPU_LOAD_METRIC_NAME,
					"Recent CPU usage [0.0,1.0].", processCpuLoad));
		} catch (final Exception e) {
			LOGGER.trace("Could not access process cpu load (recent usage)", e);
		}

		// Milliseconds to seconds, e.g. 1500 ms gives 1.5.
		metricFamilySamples.add(new CounterMetricFamily(JVM_START_TIME_SECONDS_METRIC_NAME,
				"Start time of the process since unix epoch in seconds.", runtimeBean.getStartTime() / 1000.0d));

		return metricFamilySamples;
	}

	/**
	 * Looks the method up on the runtime class; a missing method throws NoSuchMethodException and
	 * a non-Double result a ClassCastException, both caught in collect.
	 */
	static Double callDoubleGetter(final String getterName, final Object obj)
			throws NoSuchMethodException, InvocationTargetException {
		return (Double) callGetter(obj.getClass().getMethod(getterName), obj);
	}

	static Long callLongGetter(final String getterName, final Object obj)
			throws NoSuchMethodException, InvocationTargetException {
		return (Long) callGetter(obj.getClass().getMethod(getterName), obj);
	}

	/**
	 * IllegalAccessException arises when the runtime class is not public; the same public method
	 * is then tried through each direct interface of the declaring class, recursively. A null
	 * result moves on to the next interface, and null is returned when none succeeds.
	 */
	static Object callGetter(final Method method, final Object obj) throws InvocationTargetException {
		try {
			return method.invoke(obj);
		} catch (final IllegalAccessException e) {
			// The method is not accessible through its declaring class: try to
			// get it from one of the interfaces.
			for (final Class<?> clazz : method.getDeclaringClass().getInterfaces()) {
				try {
					final Method interfaceMethod = clazz.getMethod(method.getName(), method.getParameterTypes());
					final Object result = callGetter(interfaceMethod, obj);
					if (result == null) {
						continue;
					}
					return result;
				} catch (final NoSuchMethodException e1) {
					// ignore
				}
			}
			return null;
		}
	}
}
