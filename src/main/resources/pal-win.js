{
  "snapshotHashCode": "local-pal-win-1",
  "client": "main",
  "processActionList": {
    "nocategory": {
      "processes": [],
      "services": []
    },
    "allowed": {
      "processes": [
        { "id": 1, "name": "Windows Explorer", "executableName": "explorer.exe", "knownHashes": [] }
      ],
      "services": []
    },
    "paused": {
      "processes": [
        { "id": 2, "name": "OneDrive", "executableName": "OneDrive.exe", "knownHashes": [] }
      ],
      "services": []
    },
    "prohibited": {
      "processes": [
        { "id": 3, "name": "Notepad", "executableName": "notepad.exe", "knownHashes": [] },
        { "id": 4, "name": "Paint", "executableName": "mspaint.exe", "knownHashes": [] },
        { "id": 5, "name": "Snipping Tool", "executableName": "SnippingTool.exe", "knownHashes": [] }
      ],
      "services": []
    }
  }
}
