/*
 * Lists the channel kinds an AppChannel can carry. AppChannel.equals compares these by identity,
 * and each constant's name() is its identifier exactly as written.
 */
package com.melromex.response;

public enum ChannelType {
	attendance, leave, logout, settings, employee_task, employee_expense, employee_holiday, employee_message, employee_orders, employee_manpower,
	employee_service_request, employee_broadcast, html_external, html_intenal, employee_team, parent, employee_team_task, employee_team_expense, 
	employee_customer, employee_tracks, employee_team_leave, emp_leads, employee_team_insight, report, team_screenshot, call_log,home, workflow_entity_app
}
