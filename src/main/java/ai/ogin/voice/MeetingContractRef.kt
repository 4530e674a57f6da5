/*
 * Holds default references to the meeting contract: schema version, id format, schema file path
 * and a JSON pointer into its definitions.
 */
package ai.ogin.voice

data class MeetingContractRef(
    val schemaVersion: String = "1.0.0",
    val meetingIdFormat: String = "uuidv7",
    val meetingSchema: String = "packages/contracts/core-entities-v1.schema.json",
    val meetingSchemaPointer: String = "#/\$defs/Meeting",
)
