# Plain peripheral classifier that PeripheralsUtil runs with powershell.exe -EncodedCommand.
# It counts the keyboards and mice present on the USB and Bluetooth buses and prints one line:
#   usbKeyboard=N;usbMouse=N;usbReceiver=N;usbAmbiguous=N;bluetoothKeyboard=N;bluetoothMouse=N;bluetoothAmbiguous=N
# The HID collections of one physical device share its vendor and product id, so they are grouped
# by that pair. A USB device with both a keyboard and a mouse collection is a receiver when its name
# says so and ambiguous otherwise; a Bluetooth device with both is ambiguous. Built-in (ACPI, I2C)
# devices have no such id and are not counted.
$ErrorActionPreference = 'SilentlyContinue'

$counts = [ordered]@{
    usbKeyboard        = 0
    usbMouse           = 0
    usbReceiver        = 0
    usbAmbiguous       = 0
    bluetoothKeyboard  = 0
    bluetoothMouse     = 0
    bluetoothAmbiguous = 0
}

$groups = @{}
foreach ($device in @(Get-PnpDevice -PresentOnly -Class Keyboard, Mouse)) {
    $id = [string]$device.InstanceId
    if ($id -notmatch 'VID[_&]([0-9A-F]+).*?PID[_&]([0-9A-F]+)') {
        continue
    }
    $vidPid = $Matches[1] + ':' + $Matches[2]
    if ($id -match 'BTH|00001124-0000-1000-8000-00805F9B34FB|00001812-0000-1000-8000-00805F9B34FB') {
        $bus = 'bluetooth'
    } else {
        $bus = 'usb'
    }
    $key = $bus + '|' + $vidPid
    if (-not $groups.ContainsKey($key)) {
        $groups[$key] = @{ Bus = $bus; Keyboard = $false; Mouse = $false; Names = '' }
    }
    $group = $groups[$key]
    if ($device.Class -eq 'Keyboard') {
        $group.Keyboard = $true
    } else {
        $group.Mouse = $true
    }
    $busName = (Get-PnpDeviceProperty -InstanceId $id -KeyName 'DEVPKEY_Device_BusReportedDeviceDesc').Data
    $group.Names += ' ' + [string]$device.FriendlyName + ' ' + [string]$busName
}

foreach ($group in $groups.Values) {
    if ($group.Keyboard -and $group.Mouse) {
        if ($group.Bus -eq 'usb' -and $group.Names -match 'receiver|dongle') {
            $counts['usbReceiver']++
        } else {
            $counts[$group.Bus + 'Ambiguous']++
        }
    } elseif ($group.Keyboard) {
        $counts[$group.Bus + 'Keyboard']++
    } else {
        $counts[$group.Bus + 'Mouse']++
    }
}

($counts.Keys | ForEach-Object { '{0}={1}' -f $_, $counts[$_] }) -join ';'
