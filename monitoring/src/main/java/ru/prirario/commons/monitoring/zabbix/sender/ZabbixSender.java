/*
 * Contract for sending one metric or a list of them, optionally with an explicit clock in seconds,
 * and getting back a SenderResult.
 */
package ru.prirario.commons.monitoring.zabbix.sender;

import java.io.IOException;
import java.util.List;

public interface ZabbixSender {

    SenderResult send(Metric metric) throws IOException;

    SenderResult send(Metric metric, Long clockSeconds) throws IOException;

    SenderResult send(List<Metric> metrics) throws IOException;

    SenderResult send(List<Metric> metrics, Long clockSeconds) throws IOException;

}
