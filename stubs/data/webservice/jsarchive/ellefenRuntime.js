// Form runtime delivered by the web service stand-in's DownloadJSArchive (JSArchive version 1.0.1).
var ellefenRuntimeVersion = "1.0.1";
